/*
 * Declares the common services module to the dependency injection framework: it lists eight
 * service types (logging, timing, locale preferences, stream providers, class path resources, RAG
 * settings and secure entropy) and declares no dependency on any other module.
 */
package oracle.dbtools.common;

import jakarta.inject.Named;

import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.rag.RagSettings;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the common services: logging, timing, locale preferences, streams, class path resources
 * and random values.
 */
@Provides
@Named(CommonModule.NAME)
public class CommonModule implements DependencyInjectionModule {
    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.common";

    @Override
    public ModuleDependencies dependencies() {
        // No module names are passed, so this module declares no dependency.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // The types are listed alphabetically by simple name; SecureEntropy is in this package and
        // needs no import, while the others come from sub-packages of oracle.dbtools.common. A new
        // common service has to be added to this list for this module to register it.
        return DependencyInjectionModule.types(
            ClassLoaderResources.class,
            ExecutionTimers.class,
            IOStreamsProvider.class,
            LocalePreferences.class,
            LogPipe.class,
            LogSink.class,
            RagSettings.class,
            SecureEntropy.class
        );
    }
}
