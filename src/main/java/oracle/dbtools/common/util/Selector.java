package oracle.dbtools.common.util;

/**
 * Chooses values.
 *
 * @param <T> the type of the values
 */
public interface Selector<T> {

    /**
     * @param value a value
     * @return {@link Boolean#TRUE} when the value is chosen
     */
    Boolean apply(T value);
}
