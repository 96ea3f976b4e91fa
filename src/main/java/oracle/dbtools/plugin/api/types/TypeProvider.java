package oracle.dbtools.plugin.api.types;

/**
 * Provides instances of one registered type, using the services of an instance locator.
 * @param <T> the type
 */
public interface TypeProvider<T> {
    /**
     * Whether every dependency of the type can be provided
     * @return true if {@link #get()} can succeed
     */
    boolean dependenciesSatisfied();

    /**
     * An instance of the type
     * @return the instance
     * @throws TypeDependencyNotAvailableException if a dependency is not available
     */
    T get();
}
