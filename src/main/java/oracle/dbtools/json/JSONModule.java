/*
 * Dependency injection module named after its package, which needs no other module and contributes
 * the JSON streams and objects providers.
 */
package oracle.dbtools.json;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the JSON readers and writers.
 */
@Provides
@Named(JSONModule.NAME)
public class JSONModule implements DependencyInjectionModule {
    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.json";

    @Override
    public ModuleDependencies dependencies() {
        // requires() with no arguments declares no dependency on other modules.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // Only these two providers are registered by this module.
        return DependencyInjectionModule.types(JSONStreamsProvider.class, JSONObjectsProvider.class);
    }
}
