package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable of a request: {@code &name} in its SQL text is replaced by the value.
 */
public interface SQLSubVariable {
    /**
     * Matched against the &name references in the request's SQL text.
     */
    String getName();

    String getValue();
}
