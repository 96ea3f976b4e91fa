package oracle.dbtools.common.di;

/**
 * Builds new instances of types, injecting their dependencies.
 */
public interface Factory {
    /**
     * A new instance of a type, its constructor parameters resolved from this factory's scope
     * @param <T> the type
     * @param type the type
     * @return the instance
     */
    <T> T newInstance(Class<T> type);
}
