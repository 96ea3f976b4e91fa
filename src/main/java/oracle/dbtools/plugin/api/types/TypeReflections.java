package oracle.dbtools.plugin.api.types;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.Instances;

/**
 * The types registered with the container, and the named static instances they declare (the
 * {@code @Named static} fields, such as configuration settings), which form the
 * {@link #singletons()}.
 */
public final class TypeReflections implements TypeLocator, Iterable<TypeReflection<?>> {
    /**
     * Insertion-ordered, so iteration follows registration order, and each type appears once,
     * under the first reflection registered for it.
     */
    private final Map<Class<?>, TypeReflection<?>> types;
    /**
     * Built on the first call to singletons() and then kept; only read or written under that
     * method's lock.
     */
    private Instances singletons;

    private TypeReflections(Map<Class<?>, TypeReflection<?>> types) {
        this.types = types;
    }

    /**
     * The reflections of some types
     * @param types the types
     * @return the reflections
     */
    public static TypeReflections of(Class<?>... types) {
        Map<Class<?>, TypeReflection<?>> map = new LinkedHashMap<>();
        for (Class<?> type : types) {
            map.put(type, TypeReflection.of(type));
        }
        return new TypeReflections(map);
    }

    /**
     * These types followed by the types of another set
     * @param other the other types
     * @return the union
     */
    public TypeReflections with(TypeReflections other) {
        Map<Class<?>, TypeReflection<?>> map = new LinkedHashMap<>(types);
        for (TypeReflection<?> type : other) {
            // A type already present keeps its own reflection. Types new to this set follow it in
            // the other set's order.
            map.putIfAbsent(type.type(), type);
        }
        return new TypeReflections(map);
    }

    @Override
    public Iterator<TypeReflection<?>> iterator() {
        return Collections.unmodifiableCollection(types.values()).iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier) {
        List<TypeReflection<? extends T>> matches = new ArrayList<>();
        for (TypeReflection<?> type : types.values()) {
            if (type.matches(qualifier)) {
                matches.add((TypeReflection<? extends T>) type);
            }
        }
        // Sorted before copying into a LinkedHashSet so that the returned set iterates in priority
        // order.
        matches.sort(TypeReflection.PRIORITY_ORDER);
        return new LinkedHashSet<>(matches);
    }

    /**
     * The named static instances declared by the registered types
     * @return the instances, each qualified by its name and declared type
     */
    public synchronized Instances singletons() {
        if (singletons == null) {
            Instances.Builder builder = Instances.builder();
            for (Class<?> type : types.keySet()) {
                for (Field field : type.getDeclaredFields()) {
                    Named named = field.getAnnotation(Named.class);
                    // Only static fields are read, since field.get(null) has no instance to read
                    // from. Named instance fields are ignored.
                    if (named != null && Modifier.isStatic(field.getModifiers())) {
                        try {
                            // Private fields are read too. A read failure propagates, so
                            // singletons stays null and the next call builds again.
                            field.setAccessible(true);
                            add(builder, field.getType(), named.value(), field.get(null));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            singletons = builder.build();
        }
        return singletons;
    }

    @SuppressWarnings("unchecked")
    private static <T> void add(Instances.Builder builder, Class<T> type, String name, Object value) {
        // The cast is erased and checks nothing at runtime. The value was read from a field
        // declared with this type.
        builder.add(TypeQualifier.named(type, name), (T) value);
    }
}
