package oracle.dbtools.common.app;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.UnaryOperator;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The application: its outermost {@link Services} scope, built from every
 * {@link DependencyInjectionModule} found through {@link ServiceLoader} (and the modules they
 * require), loaded in dependency order. Once built, every {@link Lifecycle} is started; closing the
 * context shuts them down in reverse order.
 */
public final class ApplicationContext implements AutoCloseable {
    /** The servlet context attribute under which the application context is stored */
    public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    private final Services services;
    private final List<Lifecycle> lifecycles;

    private ApplicationContext(Services services, List<Lifecycle> lifecycles) {
        this.services = services;
        this.lifecycles = lifecycles;
    }

    /**
     * A builder of an application context
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The application scope
     * @return the services
     */
    public Services services() {
        return services;
    }

    @Override
    public void close() {
        // Reverses a copy, so the stored list keeps start order; lifecycles stop in reverse of the
        // order they started.
        List<Lifecycle> reversed = new ArrayList<>(lifecycles);
        Collections.reverse(reversed);
        for (Lifecycle lifecycle : reversed) {
            try {
                lifecycle.shutdown();
            } catch (RuntimeException e) {
                FallbackLog.log().warning(e);
            }
        }
        services.close();
    }

    /**
     * The modules found on the class path and the modules they require, each after the modules it
     * requires
     * @return the modules in load order
     */
    static List<DependencyInjectionModule> modules() {
        Map<Class<?>, DependencyInjectionModule> ordered = new LinkedHashMap<>();
        for (DependencyInjectionModule module : ServiceLoader.load(DependencyInjectionModule.class)) {
            // Each module found starts with an empty path; the path only tracks the chain of
            // requirements being followed.
            add(module, ordered, new ArrayList<>());
        }
        return new ArrayList<>(ordered.values());
    }

    private static void add(DependencyInjectionModule module, Map<Class<?>, DependencyInjectionModule> ordered,
            List<Class<?>> path) {
        Class<?> type = module.getClass();
        // Modules are keyed by class, so one already ordered is not added twice. A module still on
        // the path marks a cycle and is skipped without error: with A requiring B and B requiring
        // A, B is placed before A.
        if (ordered.containsKey(type) || path.contains(type)) {
            return;
        }
        path.add(type);
        for (Class<? extends DependencyInjectionModule> required : module.dependencies()) {
            // A required module not yet ordered is made through its no-argument constructor; if
            // the service loader finds the same class later, that instance is skipped.
            if (!ordered.containsKey(required)) {
                add(instantiate(required), ordered, path);
            }
        }
        // Leaves the path once its requirements are placed, so other branches that reach it do not
        // see a cycle.
        path.remove(type);
        // Placed after its requirements; the map's insertion order is the load order.
        ordered.put(type, module);
    }

    private static DependencyInjectionModule instantiate(Class<? extends DependencyInjectionModule> type) {
        try {
            Constructor<? extends DependencyInjectionModule> constructor = type.getDeclaredConstructor();
            // Lets modules whose no-argument constructor is not public be made.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // A required module without a no-argument constructor fails the whole build.
            throw new IllegalStateException("Cannot load module " + type.getName(), e);
        }
    }

    /**
     * Builds an application context
     */
    public static final class Builder {
        private final List<Class<?>> types = new ArrayList<>();
        private Instances instances;
        private Log log = FallbackLog.log();
        /**
         * Identity by default, so build applies it without a null check.
         */
        private UnaryOperator<Services.Builder> configure = UnaryOperator.identity();

        Builder() {
        }

        /**
         * Register types beside those of the modules
         * @param extra the types
         * @return this builder
         */
        public Builder types(Iterable<Class<?>> extra) {
            for (Class<?> type : extra) {
                types.add(type);
            }
            return this;
        }

        /**
         * Bind instances in the application scope
         * @param injectable the instances
         * @return this builder
         */
        public Builder instances(Instances injectable) {
            this.instances = injectable;
            return this;
        }

        /**
         * The log of the application
         * @param applicationLog the log
         * @return this builder
         */
        public Builder log(Log applicationLog) {
            this.log = applicationLog;
            return this;
        }

        /**
         * Bind further services, for example the configuration, once the types are known
         * @param configuration the binding step
         * @return this builder
         */
        public Builder configure(UnaryOperator<Services.Builder> configuration) {
            this.configure = configuration;
            return this;
        }

        /**
         * Load the modules, build the application scope and start its lifecycles
         * @return the application context
         */
        public ApplicationContext build() {
            // Types given to the builder come first, then each module's types in load order.
            TypeReflections all = TypeReflections.of(types.toArray(new Class<?>[0]));
            for (DependencyInjectionModule module : modules()) {
                all = all.with(module.types());
            }
            // These bindings and the singletons are in place before the configure step runs, so it
            // sees them on the builder.
            Services.Builder builder = Services.builder(all)
                    .set(Log.class, log)
                    .set(java.time.Clock.class, java.time.Clock.systemDefaultZone())
                    .set(java.util.logging.Level.class, java.util.logging.Level.INFO)
                    .add(all.singletons());
            if (instances != null) {
                builder.add(instances);
            }
            Services services = configure.apply(builder).build("Application Scope");
            List<Lifecycle> started = new ArrayList<>();
            // Lifecycles start in the order acquired; only those whose startup returned are
            // recorded for shutdown.
            for (Lifecycle lifecycle : services.acquireAll(TypeQualifier.provides(Lifecycle.class), true)) {
                lifecycle.startup();
                started.add(lifecycle);
            }
            return new ApplicationContext(services, started);
        }
    }
}
