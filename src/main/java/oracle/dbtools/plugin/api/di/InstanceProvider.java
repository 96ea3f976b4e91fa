package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;

/**
 * The instances that match a selection, best match first. Instances are created lazily.
 * @param <T> the service type
 */
public interface InstanceProvider<T> extends Iterable<T> {
    /**
     * Whether at least one instance can be provided
     * @return true if {@link #get()} will succeed
     */
    boolean isAvailable();

    /**
     * The best matching instance
     * @return the instance
     * @throws TypeDependencyNotAvailableException if no instance can be provided
     */
    T get();
}
