package oracle.dbtools.common.di;

import java.util.List;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A scope of services: the instances bound in it and in its enclosing scopes, and the registered
 * types, which are instantiated on demand. {@code @ApplicationScoped} types have one instance in the
 * outermost scope; other types have one instance in each scope that asks for them. Closing a scope
 * runs its close actions and closes the {@link AutoCloseable} instances it created.
 */
public interface Services extends InstanceLocator, Factory, AutoCloseable {
    /**
     * The request attribute under which the {@link Services} of a request are stored
     */
    String SERVICES_ATTRIBUTE = Services.class.getName();

    /**
     * A builder of an outermost scope over some registered types
     * @param types the registered types
     * @return the builder
     */
    static Builder builder(TypeReflections types) {
        // This starts the outermost scope, the one holding the single instance of each
        // @ApplicationScoped type. Scopes enclosed by it are made through modify() on a built
        // scope.
        return ServicesScope.root(types);
    }

    /**
     * The best provider of a service
     * @param <T> the service type
     * @param type the service type
     * @return the instance
     * @throws MissingDependencyException if it is not available
     */
    <T> T acquire(Class<T> type);

    /**
     * The best instance matching a qualifier
     * @param <T> the service type
     * @param qualifier the qualifier
     * @return the instance
     * @throws MissingDependencyException if it is not available
     */
    <T> T acquire(TypeQualifier<T> qualifier);

    /**
     * Whether an instance matching a qualifier can be provided
     * @param qualifier the qualifier
     * @return true if {@link #acquire(TypeQualifier)} would succeed
     */
    default boolean canProvide(TypeQualifier<?> qualifier) {
        // Defined in terms of select, not acquire, so a failed check throws no
        // MissingDependencyException.
        return select(qualifier).isAvailable();
    }

    /**
     * Every instance matching a qualifier, in priority order
     * @param <T> the service type
     * @param qualifier the qualifier
     * @param skipUnavailable whether types whose dependencies are missing are left out, rather
     * than failing
     * @return the instances
     */
    <T> List<T> acquireAll(TypeQualifier<T> qualifier, boolean skipUnavailable);

    /**
     * A builder of a scope enclosed by this one
     * @return the builder
     */
    Builder modify();

    /**
     * The registered types
     * @return the types
     */
    TypeReflections types();

    /**
     * The name of the scope
     * @return the name
     */
    String name();

    /**
     * Redeclared without throws Exception, so a scope closed by try-with-resources needs no catch
     * for checked exceptions. Closing runs the scope's close actions and closes the AutoCloseable
     * instances it created.
     */
    @Override
    void close();

    /**
     * Builds a scope
     */
    interface Builder {
        /**
         * Bind an instance under a type, replacing what this builder bound under it
         * @param <T> the type
         * @param type the type
         * @param instance the instance
         * @return this builder
         */
        <T> Builder set(Class<T> type, T instance);

        /**
         * Bind an instance under a qualifier, replacing what this builder bound under it
         * @param qualifier the qualifier
         * @param instance the instance, an instance of the qualifier's type
         * @return this builder
         */
        Builder set(TypeQualifier<?> qualifier, Object instance);

        /**
         * Add an instance under a type, beside what is bound under it
         * @param <T> the type
         * @param type the type
         * @param instance the instance
         * @return this builder
         */
        <T> Builder add(Class<T> type, T instance);

        /**
         * Add every instance of a set
         * @param instances the instances
         * @return this builder
         */
        Builder add(Instances instances);

        /**
         * The instances bound under a type, in this builder and the enclosing scopes
         * @param <T> the type
         * @param type the type
         * @return the instances
         */
        <T> Iterable<T> select(Class<T> type);

        /**
         * Hide a type in the built scope: what the enclosing scopes bind under it and its registered
         * providers are not used, so acquiring it fails and an optional parameter of it gets null
         * @param type the type
         * @return this builder
         */
        Builder ignore(Class<?> type);

        /**
         * Run an action when the built scope is closed
         * @param action the action
         * @return this builder
         */
        Builder onClose(Runnable action);

        /**
         * The enclosing scope, or for an outermost scope a view of the registered types
         * @return the services
         */
        Services services();

        /**
         * Build the scope
         * @param name the name of the scope
         * @return the scope
         */
        Services build(String name);
    }
}
