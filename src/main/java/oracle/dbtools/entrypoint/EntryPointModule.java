package oracle.dbtools.entrypoint;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.standalone.MongoSettings;

/**
 * The module of the web application entry point. The entry point binds its services
 * ({@link SystemState}, the configuration) itself; the module registers the settings of the
 * standalone server ({@link MongoSettings}).
 */
@Provides
@Named(EntryPointModule.NAME)
public class EntryPointModule implements DependencyInjectionModule {
    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.entrypoint";

    @Override
    public ModuleDependencies dependencies() {
        // No other modules are required by this one.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // Only the standalone settings type is registered. SystemState and the configuration are
        // bound by WebApplicationEntryPoint.builder instead.
        return TypeReflections.of(MongoSettings.class);
    }
}
