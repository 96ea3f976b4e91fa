/*
 * Resolves services in a fixed order. First come the explicit bindings of this scope and of each
 * enclosing scope, innermost first. Next, if nothing matched, the scope itself when it is of the
 * asked type. Last come the registered types whose dependencies are satisfied. Created instances
 * are cached in the owning scope's created map: the outermost scope for application-scoped types,
 * otherwise the asking scope. A ScopeBuilder collects bindings, hidden types and close actions,
 * then build freezes them into a new scope. close runs the actions, then closes the cached
 * closeables, newest first.
 */
package oracle.dbtools.common.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The {@link Services} implementation: explicit bindings of this scope and its enclosing scopes
 * first (innermost first), then the registered types in priority order.
 */
final class ServicesScope implements Services {
    /**
     * Null only for the outermost scope.
     */
    private final ServicesScope parent;
    private final TypeReflections types;
    private final String name;
    private final List<Binding> bindings;
    private final List<Runnable> closeActions;
    private final Set<Class<?>> ignored;
    /**
     * Keyed by reflection identity rather than equals. The map also serves as the lock for
     * closeables and closed.
     */
    private final Map<TypeReflection<?>, Object> created = new IdentityHashMap<>();
    private final List<AutoCloseable> closeables = new ArrayList<>();
    /**
     * Guarded by the created lock.
     */
    private boolean closed;

    private ServicesScope(ServicesScope parent, TypeReflections types, String name, List<Binding> bindings,
            List<Runnable> closeActions, Set<Class<?>> ignored) {
        this.ignored = ignored;
        this.parent = parent;
        this.types = types;
        this.name = name;
        this.bindings = bindings;
        this.closeActions = closeActions;
    }

    static Services.Builder root(TypeReflections types) {
        return new ScopeBuilder(null, types);
    }

    @Override
    public <T> T acquire(Class<T> type) {
        return acquire(TypeQualifier.provides(type));
    }

    @Override
    public <T> T acquire(TypeQualifier<T> qualifier) {
        // A MissingDependencyException passes through unchanged. Any other unavailable-dependency
        // failure is wrapped, with this scope's name appended to its message.
        try {
            return select(qualifier).get();
        } catch (MissingDependencyException e) {
            throw e;
        } catch (TypeDependencyNotAvailableException e) {
            throw new MissingDependencyException(e.getMessage() + " (scope: " + name + ")", e);
        }
    }

    @Override
    public <T> List<T> acquireAll(TypeQualifier<T> qualifier, boolean skipUnavailable) {
        // Explicit matches come first. If skipUnavailable is false, an unsatisfied registered type
        // is still instantiated, so any failure there reaches the caller.
        List<T> all = new ArrayList<>(explicit(qualifier));
        for (TypeReflection<? extends T> type : hidden(qualifier.type()) ? Set.<TypeReflection<? extends T>>of() : types.selectType(qualifier)) {
            if (skipUnavailable && !satisfied(type)) {
                continue;
            }
            all.add(instance(type));
        }
        return all;
    }

    @Override
    public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
        // The matches are gathered once, here. Instances of registered types are created only when
        // get or iterator reaches them.
        List<T> explicit = explicit(qualifier);
        Set<TypeReflection<? extends T>> registered = hidden(qualifier.type()) ? Set.of() : types.selectType(qualifier);
        return new InstanceProvider<T>() {
            @Override
            public boolean isAvailable() {
                if (!explicit.isEmpty()) {
                    return true;
                }
                for (TypeReflection<? extends T> type : registered) {
                    if (satisfied(type)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public T get() {
                if (!explicit.isEmpty()) {
                    return explicit.get(0);
                }
                // Only the first unsatisfied type is recorded as the cause. With no registered
                // candidates at all, the cause is a NoSuchElementException.
                TypeDependencyNotAvailableException failure = null;
                for (TypeReflection<? extends T> type : registered) {
                    if (satisfied(type)) {
                        return instance(type);
                    }
                    if (failure == null) {
                        failure = new TypeDependencyNotAvailableException("Dependencies of " + type + " not available");
                    }
                }
                throw new MissingDependencyException("Not available: " + qualifier + " (scope: " + name + ")",
                        failure == null ? new NoSuchElementException() : failure);
            }

            @Override
            public Iterator<T> iterator() {
                // Unlike get, unsatisfied types are skipped without an error.
                List<T> all = new ArrayList<>(explicit);
                for (TypeReflection<? extends T> type : registered) {
                    if (satisfied(type)) {
                        all.add(instance(type));
                    }
                }
                return all.iterator();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> explicit(TypeQualifier<T> qualifier) {
        List<T> matches = new ArrayList<>();
        // The walk stops at the first scope that ignores the type, and it skips that scope's own
        // bindings too. For example, if a child ignores X and its parent binds X, nothing matches.
        for (ServicesScope scope = this; scope != null && !scope.ignored.contains(qualifier.type()); scope = scope.parent) {
            for (Binding binding : scope.bindings) {
                if (qualifier.matches(binding.qualifier.type(), binding.qualifier.name())) {
                    matches.add((T) binding.instance);
                }
            }
        }
        // As a last resort, an unnamed, non-any qualifier that this scope can fill is served by
        // the scope itself, for example Services or Factory.
        if (matches.isEmpty() && qualifier.name() == null && !qualifier.isAny()
                && qualifier.type().isInstance(this)) {
            matches.add((T) this);
        }
        return matches;
    }

    /**
     * Unlike explicit, this checks every enclosing scope, so a type ignored anywhere above loses
     * its registered providers here.
     */
    private boolean hidden(Class<?> type) {
        for (ServicesScope scope = this; scope != null; scope = scope.parent) {
            if (scope.ignored.contains(type)) {
                return true;
            }
        }
        return false;
    }

    private ServicesScope owner(TypeReflection<?> type) {
        ServicesScope scope = this;
        // Application-scoped types belong to the outermost scope, so every scope shares one
        // instance.
        if (type.isApplicationScoped()) {
            while (scope.parent != null) {
                scope = scope.parent;
            }
        }
        return scope;
    }

    private boolean satisfied(TypeReflection<?> type) {
        ServicesScope owner = owner(type);
        synchronized (owner.created) {
            // A type that has already been created counts as satisfied without its dependencies
            // being checked again.
            if (owner.created.containsKey(type)) {
                return true;
            }
        }
        // Dependencies are checked against the owner, so an application-scoped type cannot use
        // bindings of an inner scope.
        return type.satisfied(owner);
    }

    @SuppressWarnings("unchecked")
    private <T> T instance(TypeReflection<T> type) {
        ServicesScope owner = owner(type);
        synchronized (owner.created) {
            Object existing = owner.created.get(type);
            if (existing == null) {
                // Construction runs under the owner's lock. Dependencies of the same owner
                // re-enter it, which the reentrant monitor allows.
                existing = type.newInstance(owner);
                owner.created.put(type, existing);
                // Application-scoped instances are never registered for closing, so no scope's
                // close closes them.
                if (existing instanceof AutoCloseable && !type.isApplicationScoped()) {
                    owner.closeables.add((AutoCloseable) existing);
                }
            }
            return (T) existing;
        }
    }

    @Override
    public <T> T newInstance(Class<T> type) {
        // Neither cached nor registered for closing, so each call makes a fresh instance that the
        // caller owns.
        return TypeReflection.of(type).newInstance(this);
    }

    @Override
    public Services.Builder modify() {
        return new ScopeBuilder(this, types);
    }

    @Override
    public TypeReflections types() {
        return types;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void close() {
        List<AutoCloseable> toClose;
        synchronized (created) {
            // A second close returns at once. The list is copied under the lock, then closed
            // outside it.
            if (closed) {
                return;
            }
            closed = true;
            toClose = new ArrayList<>(closeables);
        }
        // Actions run first, in the order registered. An exception from an action escapes, and the
        // instances are then not closed.
        for (Runnable action : closeActions) {
            action.run();
        }
        // Dependencies are cached before the type that needed them, so newest-first closes
        // dependents first. For example, if A needs B, B is cached, then A, and the closing order
        // is A, then B.
        Collections.reverse(toClose);
        for (AutoCloseable closeable : toClose) {
            try {
                closeable.close();
            } catch (Exception e) {
                // A failing close is logged and does not stop the rest.
                FallbackLog.log().warning(e);
            }
        }
    }

    @Override
    public String toString() {
        return "Services[" + name + "]";
    }

    private static final class Binding {
        final TypeQualifier<?> qualifier;
        final Object instance;

        Binding(TypeQualifier<?> qualifier, Object instance) {
            this.qualifier = qualifier;
            this.instance = instance;
        }
    }

    private static final class ScopeBuilder implements Services.Builder {
        private final ServicesScope parent;
        private final TypeReflections types;
        private final List<Binding> bindings = new ArrayList<>();
        private final List<Runnable> closeActions = new ArrayList<>();
        private final Set<Class<?>> ignored = new java.util.HashSet<>();

        ScopeBuilder(ServicesScope parent, TypeReflections types) {
            this.parent = parent;
            this.types = types;
        }

        @Override
        public <T> Services.Builder set(Class<T> type, T instance) {
            return set(TypeQualifier.provides(type), instance);
        }

        @Override
        public Services.Builder set(TypeQualifier<?> qualifier, Object instance) {
            // Replaces only this builder's equal binding. Enclosing scopes keep theirs, but this
            // one is found first.
            bindings.removeIf(binding -> binding.qualifier.equals(qualifier));
            bindings.add(new Binding(qualifier, instance));
            return this;
        }

        @Override
        public <T> Services.Builder add(Class<T> type, T instance) {
            // The earlier binding stays, and get returns the first added.
            bindings.add(new Binding(TypeQualifier.provides(type), instance));
            return this;
        }

        @Override
        public Services.Builder add(Instances instances) {
            for (Instances.QualifiedInstance<Object> instance : instances.qualifiedInstances(Object.class)) {
                bindings.add(new Binding(instance.qualifier(), instance.get()));
            }
            return this;
        }

        @Override
        public <T> Iterable<T> select(Class<T> type) {
            return services().select(type);
        }

        @Override
        public Services.Builder ignore(Class<?> type) {
            ignored.add(type);
            return this;
        }

        @Override
        public Services.Builder onClose(Runnable action) {
            closeActions.add(action);
            return this;
        }

        @Override
        public Services services() {
            // A snapshot with its own empty cache and no close actions. Instances it creates are
            // not shared with the scope that build returns.
            return new ServicesScope(parent, types, "builder", new ArrayList<>(bindings), new ArrayList<>(), Set.copyOf(ignored));
        }

        @Override
        public Services build(String name) {
            // Copied so that later calls on the builder leave the built scope unchanged.
            List<Binding> all = new ArrayList<>(bindings);
            if (parent == null) {
                // These go after the caller's bindings, so a caller's own binding of either type
                // is found first.
                all.add(new Binding(TypeQualifier.provides(TypeReflections.class), types));
                all.add(new Binding(TypeQualifier.provides(TypeLocator.class), types));
            }
            return new ServicesScope(parent, types, name, all, new ArrayList<>(closeActions), Set.copyOf(ignored));
        }
    }
}
