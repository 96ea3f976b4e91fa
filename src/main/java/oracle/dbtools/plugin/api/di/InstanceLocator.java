package oracle.dbtools.plugin.api.di;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Locates instances of services.
 */
public interface InstanceLocator {
    /**
     * The request attribute under which the {@link InstanceLocator} of a request is stored
     */
    String INSTANCE_LOCATOR_ATTRIBUTE = InstanceLocator.class.getName();

    /**
     * Select the providers of a service
     * @param <T> the service type
     * @param type the service type
     * @return the matching instances
     */
    default <T> InstanceProvider<T> select(Class<T> type) {
        // Implementers only need the qualifier form; a type lookup delegates to it through
        // TypeQualifier.provides.
        return select(TypeQualifier.provides(type));
    }

    /**
     * Select the instances matching a qualifier
     * @param <T> the service type
     * @param qualifier the qualifier
     * @return the matching instances
     */
    <T> InstanceProvider<T> select(TypeQualifier<T> qualifier);
}
