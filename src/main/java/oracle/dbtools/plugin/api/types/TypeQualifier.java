package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * Qualifies the services to select: the providers of a type, one exact type, any sub type of a
 * type, or a type bound under a name.
 * @param <T> the service type
 */
public final class TypeQualifier<T> {
    /**
     * PROVIDES and TYPE behave alike in matches(Class, String) but differ in
     * TypeReflection.matches. Only ANY and NAMED change the match there.
     */
    private enum Kind { PROVIDES, TYPE, ANY, NAMED }

    private final Kind kind;
    private final Class<T> type;
    private final String name;

    private TypeQualifier(Kind kind, Class<T> type, String name) {
        this.kind = kind;
        // Every kind needs a type. Only named() also requires a name; the other kinds keep it
        // null.
        this.type = Objects.requireNonNull(type);
        this.name = name;
    }

    /**
     * Select the types that provide a service
     * @param <T> the service type
     * @param type the service type
     * @return the qualifier
     */
    public static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifier<>(Kind.PROVIDES, type, null);
    }

    /**
     * Select exactly one type
     * @param <T> the type
     * @param type the type
     * @return the qualifier
     */
    public static <T> TypeQualifier<T> type(Class<T> type) {
        return new TypeQualifier<>(Kind.TYPE, type, null);
    }

    /**
     * Select every type that is assignable to a type, whatever it provides or is named
     * @param <T> the type
     * @param type the type
     * @return the qualifier
     */
    public static <T> TypeQualifier<T> any(Class<T> type) {
        return new TypeQualifier<>(Kind.ANY, type, null);
    }

    /**
     * Select a service bound under a name
     * @param <T> the service type
     * @param type the service type
     * @param name the name
     * @return the qualifier
     */
    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        return new TypeQualifier<>(Kind.NAMED, type, Objects.requireNonNull(name));
    }

    /**
     * The same qualification for another type
     * @param <U> the other type
     * @param other the other type
     * @return the qualifier
     */
    public <U> TypeQualifier<U> withType(Class<U> other) {
        // Keeps the kind and the name, so a named qualifier stays named under the other type. A
        // null type throws NullPointerException.
        return new TypeQualifier<>(kind, other, name);
    }

    /**
     * The qualified type
     * @return the type
     */
    public Class<T> type() {
        return type;
    }

    /**
     * The name of a named qualifier
     * @return the name, or null when not named
     */
    public String name() {
        return name;
    }

    /**
     * Whether this qualifier selects every sub type of its type
     * @return true for {@link #any(Class)}
     */
    public boolean isAny() {
        return kind == Kind.ANY;
    }

    /**
     * Whether this qualifier selects exactly its type
     * @return true for {@link #type(Class)}
     */
    public boolean isExact() {
        return kind == Kind.TYPE;
    }

    /**
     * Whether an instance bound under a type and name matches this qualifier
     * @param boundType the type the instance is bound under
     * @param boundName the name the instance is bound under, or null
     * @return true if it matches
     */
    public boolean matches(Class<?> boundType, String boundName) {
        // ANY ignores the bound name. NAMED needs an equal name and an assignable type. PROVIDES
        // and TYPE need an unnamed binding of exactly the same type, so a sub type bound as Foo2
        // does not match provides(Foo).
        switch (kind) {
        case ANY:
            return type.isAssignableFrom(boundType);
        case NAMED:
            return name.equals(boundName) && type.isAssignableFrom(boundType);
        default:
            return boundName == null && type.equals(boundType);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypeQualifier)) {
            return false;
        }
        TypeQualifier<?> other = (TypeQualifier<?>) obj;
        // All three fields take part, and the name may be null. hashCode uses the same three
        // fields, so equal qualifiers work as map keys.
        return kind == other.kind && type.equals(other.type) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, type, name);
    }

    @Override
    public String toString() {
        // E.g. "named(java.lang.String, n)" or "provides(java.lang.String)".
        return kind.name().toLowerCase() + "(" + type.getName() + (name == null ? "" : ", " + name) + ")";
    }
}
