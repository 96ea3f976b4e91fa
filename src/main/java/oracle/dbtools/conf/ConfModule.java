/*
 * Declares a dependency injection module, named after its package, that depends on no other module
 * and contributes two types to the container: the processed settings provider and Wallets.
 */
package oracle.dbtools.conf;

import jakarta.inject.Named;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the configuration services.
 */
@Provides
@Named(ConfModule.NAME)
public class ConfModule implements DependencyInjectionModule {
    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.conf";

    @Override
    public ModuleDependencies dependencies() {
        // Called with no arguments, so this module declares no dependency on other modules.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // These two classes are the only types this module hands to the container.
        return DependencyInjectionModule.types(ProcessedConfigurationSettingsProvider.class, Wallets.class);
    }
}
