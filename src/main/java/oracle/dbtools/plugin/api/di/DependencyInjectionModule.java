package oracle.dbtools.plugin.api.di;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A module lists the types it registers with the dependency injection container and the modules
 * that must be loaded before it. Modules are found through {@link java.util.ServiceLoader}
 * ({@code META-INF/services/oracle.dbtools.plugin.api.di.DependencyInjectionModule}).
 */
public interface DependencyInjectionModule {
    /**
     * The modules that must be loaded before this one
     * @return the module dependencies
     */
    ModuleDependencies dependencies();

    /**
     * The types this module registers
     * @return the types
     */
    TypeReflections types();

    /**
     * Declare the modules a module requires
     * @param modules the required module types
     * @return the dependencies
     */
    @SuppressWarnings("unchecked")
    static ModuleDependencies requires(Class<?>... modules) {
        // The dependencies keep the order the modules are given in.
        List<Class<? extends DependencyInjectionModule>> list = new ArrayList<>();
        for (Class<?> module : modules) {
            // asSubclass throws ClassCastException for a class that is not a module, so a wrong
            // entry fails when the dependencies are declared.
            list.add((Class<? extends DependencyInjectionModule>) module.asSubclass(DependencyInjectionModule.class));
        }
        return new ModuleDependencies(list);
    }

    /**
     * Declare the types a module registers
     * @param types the types
     * @return the type reflections
     */
    static TypeReflections types(Class<?>... types) {
        return TypeReflections.of(types);
    }
}
