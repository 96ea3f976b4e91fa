package oracle.dbtools.plugin.api.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.base.Defaults;
import com.google.common.primitives.Primitives;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A type registered with the dependency injection container: the services it provides, its
 * name, priority and scope, and how to construct it. Instances are built through the
 * constructor annotated {@link Inject}, else the only constructor, else the no-argument one; each
 * parameter is resolved from an {@link InstanceLocator}:
 * <ul>
 * <li>{@code Iterable<T>}, {@code Collection<T>}, {@code List<T>}: every available provider of T, in priority order</li>
 * <li>{@code Provider<T>}: a lazy lookup of T</li>
 * <li>a type the locator itself is an instance of: the locator</li>
 * <li>{@code @Named("n") T}: the instance bound under the name</li>
 * <li>any other type: its best provider</li>
 * </ul>
 * A parameter annotated {@link Optional} receives null when it cannot be resolved.
 * @param <T> the type
 */
public final class TypeReflection<T> {
    /** Orders by ring, lowest first, then by priority value, highest first */
    public static final Comparator<TypeReflection<?>> PRIORITY_ORDER = Comparator
            .<TypeReflection<?>>comparingInt(t -> t.ring).thenComparing(t -> -(long) t.priority);

    /**
     * Types being built or checked on the current thread, used to detect cycles. Being per thread,
     * builds on other threads never collide. Insertion order lets the error show the chain.
     */
    private static final ThreadLocal<Set<Class<?>>> UNDER_CONSTRUCTION = ThreadLocal.withInitial(LinkedHashSet::new);

    private final Class<T> type;
    private final Set<Class<?>> provided;
    private final String name;
    private final int ring;
    private final int priority;
    private final boolean applicationScoped;

    private TypeReflection(Class<T> type) {
        this.type = type;
        Provides provides = type.getAnnotation(Provides.class);
        this.provided = new LinkedHashSet<>();
        // The type always provides itself, whatever @Provides says.
        provided.add(type);
        // Explicit @Provides values replace the super types, so the type then provides only those
        // services and itself. An empty @Provides falls back to every super type.
        if (provides != null && provides.value().length > 0) {
            for (Class<?> service : provides.value()) {
                provided.add(service);
            }
        } else {
            addSuperTypes(type, provided);
        }
        Named named = type.getAnnotation(Named.class);
        this.name = named == null ? null : named.value();
        Priority p = type.getAnnotation(Priority.class);
        this.ring = p == null ? 0 : p.ring();
        // With no @Priority, both ring and priority are 0.
        this.priority = p == null ? 0 : p.value();
        this.applicationScoped = type.isAnnotationPresent(ApplicationScoped.class);
    }

    /**
     * The reflection of a type
     * @param <T> the type
     * @param type the type
     * @return the reflection
     */
    public static <T> TypeReflection<T> of(Class<T> type) {
        return new TypeReflection<>(type);
    }

    /**
     * An interface is walked only when newly added, so a diamond is not walked twice. Object is
     * never added.
     */
    private static void addSuperTypes(Class<?> type, Set<Class<?>> into) {
        for (Class<?> i : type.getInterfaces()) {
            if (into.add(i)) {
                addSuperTypes(i, into);
            }
        }
        Class<?> parent = type.getSuperclass();
        if (parent != null && parent != Object.class) {
            into.add(parent);
            addSuperTypes(parent, into);
        }
    }

    /**
     * The registered type
     * @return the type
     */
    public Class<T> type() {
        return type;
    }

    /**
     * An annotation of the type
     * @param <A> the annotation type
     * @param annotation the annotation type
     * @return the annotation, or null when the type does not carry it
     */
    public <A extends java.lang.annotation.Annotation> A getAnnotation(Class<A> annotation) {
        return type.getAnnotation(annotation);
    }

    /**
     * What instantiates this type
     * @return the instantiator
     */
    public Instantiator<T> instantiator() {
        // Always the registered type itself.
        return () -> type;
    }

    /**
     * The name the type is registered under ({@link Named} on the type)
     * @return the name or null
     */
    public String name() {
        return name;
    }

    /**
     * Whether one instance serves the whole application
     * @return true if {@link ApplicationScoped}
     */
    public boolean isApplicationScoped() {
        return applicationScoped;
    }

    /**
     * Whether this type is selected by a qualifier
     * @param qualifier the qualifier
     * @return true if it matches
     */
    public boolean matches(TypeQualifier<?> qualifier) {
        if (qualifier.isAny()) {
            return qualifier.type().isAssignableFrom(type);
        }
        if (qualifier.isExact()) {
            return qualifier.type().equals(type);
        }
        // A named qualifier needs the same name, but an unnamed one matches whatever name the type
        // has. A type named "x" that provides Foo matches provides(Foo) and named(Foo, "x"), not
        // named(Foo, "y").
        if (qualifier.name() != null && !qualifier.name().equals(name)) {
            return false;
        }
        return provided.contains(qualifier.type());
    }

    /**
     * Provide instances of this type using the services of a locator
     * @param locator the locator
     * @return the provider
     */
    public TypeProvider<T> using(InstanceLocator locator) {
        // Nothing is cached. Each get() builds a new instance and ignores isApplicationScoped().
        return new TypeProvider<T>() {
            @Override
            public boolean dependenciesSatisfied() {
                return satisfied(locator);
            }

            @Override
            public T get() {
                return newInstance(locator);
            }
        };
    }

    /**
     * Whether each constructor parameter can be resolved from a locator
     * @param locator the locator
     * @return true if an instance can be built
     */
    public boolean satisfied(InstanceLocator locator) {
        Set<Class<?>> busy = UNDER_CONSTRUCTION.get();
        // If the type is already being checked on this thread, a cycle gives false instead of
        // endless recursion.
        if (!busy.add(type)) {
            return false;
        }
        try {
            Constructor<T> constructor;
            try {
                constructor = constructor();
            } catch (TypeDependencyNotAvailableException e) {
                return false;
            }
            for (Parameter parameter : constructor.getParameters()) {
                // These parameters never block: an optional one takes a default, a collection may
                // be empty, a Provider looks up later, and the locator is supplied itself.
                if (parameter.isAnnotationPresent(Optional.class) || isMulti(parameter.getType())
                        || parameter.getType() == Provider.class || parameter.getType().isInstance(locator)) {
                    continue;
                }
                if (!locator.select(qualifier(parameter)).isAvailable()) {
                    return false;
                }
            }
            return true;
        } finally {
            // Always removed, even on an exception, so the set is empty again after the outermost
            // call.
            busy.remove(type);
        }
    }

    /**
     * Build a new instance, resolving its constructor parameters from a locator
     * @param locator the locator
     * @return the instance
     * @throws TypeDependencyNotAvailableException if a parameter cannot be resolved
     */
    public T newInstance(InstanceLocator locator) {
        Set<Class<?>> busy = UNDER_CONSTRUCTION.get();
        if (!busy.add(type)) {
            // Message e.g. "Circular dependency: [A, B] -> A".
            throw new TypeDependencyNotAvailableException("Circular dependency: " + busy + " -> " + type.getName());
        }
        try {
            Constructor<T> constructor = constructor();
            Parameter[] parameters = constructor.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; ++i) {
                args[i] = resolve(parameters[i], locator);
            }
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions and errors from the constructor propagate unwrapped; checked ones
            // are wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new TypeDependencyNotAvailableException(type.getName() + ": " + cause, cause);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new TypeDependencyNotAvailableException(type.getName() + ": " + e, e);
        } finally {
            busy.remove(type);
        }
    }

    private Object resolve(Parameter parameter, InstanceLocator locator) {
        Class<?> raw = parameter.getType();
        boolean optional = parameter.isAnnotationPresent(Optional.class);
        // Order matters: collections, then Provider, then the locator, then a plain lookup. A
        // @Named parameter of the locator's type is looked up.
        if (isMulti(raw)) {
            List<Object> all = new ArrayList<>();
            InstanceProvider<?> provider = locator.select(elementQualifier(parameter));
            for (Object item : provider) {
                all.add(item);
            }
            // A Set gets a LinkedHashSet, which keeps provider order and drops equal items. The
            // other collection types get the full list.
            return Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>(all) : all;
        }
        if (raw == Provider.class) {
            TypeQualifier<?> qualifier = elementQualifier(parameter);
            // Looks up on every get(), so it fails only when called, and each call may return a
            // new instance.
            return (Provider<Object>) () -> locator.select(qualifier).get();
        }
        if (raw.isInstance(locator) && parameter.getAnnotation(Named.class) == null) {
            return locator;
        }
        InstanceProvider<?> provider = locator.select(qualifier(parameter));
        if (provider.isAvailable()) {
            return provider.get();
        }
        if (optional) {
            // Null for reference types; false or zero for primitives, e.g. 0 for an int.
            return Defaults.defaultValue(raw);
        }
        throw new TypeDependencyNotAvailableException(type.getName() + " needs " + qualifier(parameter));
    }

    private static boolean isMulti(Class<?> raw) {
        return raw == Iterable.class || raw == Collection.class || raw == List.class || raw == Set.class;
    }

    private static TypeQualifier<?> qualifier(Parameter parameter) {
        // Primitives are looked up by their wrapper, so an int parameter asks for Integer.
        Class<?> raw = Primitives.wrap(parameter.getType());
        Named named = parameter.getAnnotation(Named.class);
        return named == null ? TypeQualifier.provides(raw) : TypeQualifier.named(raw, named.value());
    }

    private static TypeQualifier<?> elementQualifier(Parameter parameter) {
        Type generic = parameter.getParameterizedType();
        Class<?> element = Object.class;
        // A raw collection, a wildcard or a type variable falls back to Object. A nested generic
        // uses its raw type, so List<Map<String, X>> selects Map.
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType) {
                arg = ((ParameterizedType) arg).getRawType();
            }
            if (arg instanceof Class) {
                element = (Class<?>) arg;
            }
        }
        Named named = parameter.getAnnotation(Named.class);
        return named == null ? TypeQualifier.provides(element) : TypeQualifier.named(element, named.value());
    }

    @SuppressWarnings("unchecked")
    private Constructor<T> constructor() {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        Constructor<?> chosen = null;
        // Uses the first @Inject constructor found, else the only constructor, else the
        // no-argument one. An interface has none and fails below.
        for (Constructor<?> c : constructors) {
            if (c.isAnnotationPresent(Inject.class)) {
                chosen = c;
                break;
            }
        }
        if (chosen == null && constructors.length == 1) {
            chosen = constructors[0];
        }
        if (chosen == null) {
            for (Constructor<?> c : constructors) {
                if (c.getParameterCount() == 0) {
                    chosen = c;
                }
            }
        }
        // An abstract class is rejected even when it has a usable constructor.
        if (chosen == null || Modifier.isAbstract(type.getModifiers())) {
            throw new TypeDependencyNotAvailableException("No injectable constructor: " + type.getName());
        }
        // Allows private and package-private constructors to be invoked.
        chosen.setAccessible(true);
        return (Constructor<T>) chosen;
    }

    @Override
    public String toString() {
        return type.getName();
    }

    /**
     * What instantiates a registered type
     * @param <T> the type
     */
    public interface Instantiator<T> {
        /**
         * The class that is instantiated
         * @return the class
         */
        Class<? extends T> type();
    }
}
