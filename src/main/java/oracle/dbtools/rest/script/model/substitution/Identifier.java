package oracle.dbtools.rest.script.model.substitution;

/**
 * The type of a substitution parameter whose value is an identifier (declared as
 * {@code Identifier} in XML resource modules).
 */
public final class Identifier {
    /**
     * No instances are made; the class serves only as a type.
     */
    private Identifier() {
    }
}
