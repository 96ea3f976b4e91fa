/*
 * Registers CacheConfigurations with the dependency injection framework as this module's only
 * type, and declares no other module as a dependency.
 */
package oracle.dbtools.cache;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the cache configurations.
 */
@Provides
@Named(CacheModule.NAME)
public class CacheModule implements DependencyInjectionModule {
    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.cache";

    @Override
    public ModuleDependencies dependencies() {
        // requires() is called with no module names, so the dependency list is empty.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // Only CacheConfigurations is listed; it is @ApplicationScoped and holds the size and
        // expiry bounds of every server cache.
        return DependencyInjectionModule.types(CacheConfigurations.class);
    }
}
