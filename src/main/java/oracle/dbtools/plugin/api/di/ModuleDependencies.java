/*
 * Holds, as an iterable, the module classes that must load before a module;
 * DependencyInjectionModule.requires builds it from a fresh list.
 */
package oracle.dbtools.plugin.api.di;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The modules that a {@link DependencyInjectionModule} requires to be loaded before it.
 */
public final class ModuleDependencies implements Iterable<Class<? extends DependencyInjectionModule>> {
    private final List<Class<? extends DependencyInjectionModule>> modules;

    ModuleDependencies(List<Class<? extends DependencyInjectionModule>> modules) {
        // Wrapping in an unmodifiable view makes the iterator's remove throw
        // UnsupportedOperationException, so callers can only read the dependencies.
        this.modules = Collections.unmodifiableList(modules);
    }

    @SafeVarargs
    static ModuleDependencies of(Class<? extends DependencyInjectionModule>... modules) {
        // Calling with no arguments yields empty dependencies.
        return new ModuleDependencies(Arrays.asList(modules));
    }

    @Override
    public Iterator<Class<? extends DependencyInjectionModule>> iterator() {
        return modules.iterator();
    }
}
