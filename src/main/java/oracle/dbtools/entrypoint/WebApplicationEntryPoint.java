/*
 * Sets up the application context when the web application starts and takes it down when it stops.
 * contextInitialized reads the configuration location and three source overrides from init
 * parameters and builds the context through builder. It then adds any service types and instances
 * that hosting code left as context attributes, and publishes the result as a context attribute
 * and, when the instances provide one, in a SharedApplicationContextReference. contextDestroyed
 * undoes these steps in reverse order, finding the shared reference through the same instances
 * attribute, so that attribute has to stay set between the two calls.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Builds the {@link ApplicationContext} of a web application when it starts, from the
 * configuration its init parameters name ({@code config.url}, {@code config.dir},
 * {@code config.source}, with the source's own settings {@code ocid}, {@code oci.profile} and
 * {@code config.wallet}), and destroys it when the web application stops.
 */
public class WebApplicationEntryPoint implements ServletContextListener {
    /**
     * Hosting code can set these attributes before start-up: an Iterable of classes and an
     * Instances object to add to the context.
     */
    private static final String INJECTABLE_SERVICES = "application.context.injectable.services";
    private static final String INJECTABLE_INSTANCES = "application.context.injectable.instances";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        Log log = FallbackLog.log();
        // Each override takes the init parameter of the same name, which is null when that
        // parameter is absent.
        ConfigurationMap.Builder overrides = ConfigurationMap.builder();
        for (String name : new String[] { "ocid", "oci.profile", "config.wallet" }) {
            overrides.add(name, context.getInitParameter(name));
        }
        // A null result means no configuration was named; that is allowed unless config.required
        // is "true", and parseBoolean reads any other text or an absent parameter as false.
        ConfigurationContext conf = ConfigurationContext.of(log, context.getInitParameter("config.dir"),
                context.getInitParameter("config.url"), context.getInitParameter("config.source"), overrides.build());
        if (conf == null && Boolean.parseBoolean(context.getInitParameter("config.required"))) {
            throw new IllegalStateException("No configuration folder or URL is given");
        }
        // Only an Instances object is used from this attribute; a value of any other type is
        // ignored here and by shared.
        Object instances = context.getAttribute(INJECTABLE_INSTANCES);
        ApplicationContext.Builder builder = builder(log, conf);
        // At runtime only the Iterable type is checked here, not the type of its elements.
        @SuppressWarnings("unchecked")
        Iterable<Class<?>> types = (Iterable<Class<?>>) context.getAttribute(INJECTABLE_SERVICES);
        if (types != null) {
            builder.types(types);
        }
        if (instances instanceof Instances) {
            builder.instances((Instances) instances);
        }
        // Other servlets of this web application, such as WebApplicationRequestEntryPoint, find
        // the context under this attribute.
        ApplicationContext app = builder.build();
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        SharedApplicationContextReference shared = shared(instances);
        if (shared != null) {
            shared.set(app);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        // The attribute is read and removed before closing, so code that runs later no longer
        // finds a context that is being closed.
        Object app = context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        context.removeAttribute(ApplicationContext.APPLICATION_CONTEXT);
        SharedApplicationContextReference shared = shared(context.getAttribute(INJECTABLE_INSTANCES));
        // Clearing the shared reference makes it return null again, as it does before any context
        // is built.
        if (shared != null) {
            shared.set(null);
        }
        // The attribute is absent when start-up failed before setting it, and the instanceof check
        // then skips close.
        if (app instanceof ApplicationContext) {
            ((ApplicationContext) app).close();
        }
    }

    /**
     * A builder of an application context over a configuration: the system state, the
     * configuration context, the {@code conf-folder} and the global settings are bound
     * @param log the log
     * @param conf the configuration, or null for none
     * @return the builder
     */
    public static ApplicationContext.Builder builder(Log log, ConfigurationContext conf) {
        // Global settings are read once, before the scope is configured, so a read failure
        // surfaces as IllegalStateException from builder itself.
        SecureConfiguration globalSettings = globalSettings(conf);
        return ApplicationContext.builder().log(log).configure(scope -> {
            // A new SystemState over the default file system and this process's standard streams.
            scope.set(SystemState.class, new SystemState());
            if (conf != null) {
                scope.set(ConfigurationContext.class, conf);
                // The conf-folder path is bound only when the configuration has a folder.
                if (conf.folder() != null) {
                    scope.set(TypeQualifier.named(Path.class, "conf-folder"), conf.folder());
                }
            }
            // The settings are injected last, into the same scope, and the result of inject is
            // what the configure callback returns.
            return ConfigurationSettings.inject(scope, globalSettings);
        });
    }

    /**
     * With no configuration the settings are an empty map, so a context can still be built without
     * one.
     */
    private static SecureConfiguration globalSettings(ConfigurationContext conf) {
        if (conf == null) {
            return ConfigurationMap.empty();
        }
        try {
            return conf.globalSettings();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the configuration " + conf, e);
        }
    }

    /**
     * Returns null when the attribute is not an Instances or provides no reference, and callers
     * then skip sharing.
     */
    private static SharedApplicationContextReference shared(Object instances) {
        if (!(instances instanceof Instances)) {
            return null;
        }
        InstanceProvider<SharedApplicationContextReference> provider = ((Instances) instances)
                .select(SharedApplicationContextReference.class);
        return provider.isAvailable() ? provider.get() : null;
    }
}
