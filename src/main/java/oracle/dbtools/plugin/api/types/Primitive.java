package oracle.dbtools.plugin.api.types;

/**
 * The primitive Java types and their wrappers.
 */
public enum Primitive {
    /** boolean */
    BOOLEAN(boolean.class, Boolean.class),
    /** byte */
    BYTE(byte.class, Byte.class),
    /** char */
    CHAR(char.class, Character.class),
    /** short */
    SHORT(short.class, Short.class),
    /** int */
    INT(int.class, Integer.class),
    /** long */
    LONG(long.class, Long.class),
    /** float */
    FLOAT(float.class, Float.class),
    /** double */
    DOUBLE(double.class, Double.class),
    /** any type that is not primitive */
    NOT_PRIMITIVE(null, null);

    private final Class<?> type;
    private final Class<?> wrapperType;

    /**
     * NOT_PRIMITIVE holds null for both classes, which isPrimitive() and wrapperType() report.
     */
    Primitive(Class<?> type, Class<?> wrapperType) {
        this.type = type;
        this.wrapperType = wrapperType;
    }

    /**
     * The primitive of a type
     * @param type the type
     * @return its primitive, or {@link #NOT_PRIMITIVE}
     */
    public static Primitive valueOf(Class<?> type) {
        for (Primitive primitive : values()) {
            // Compared by identity. A wrapper such as Integer.class, or void.class, matches no
            // constant and reaches NOT_PRIMITIVE; null also matches NOT_PRIMITIVE, whose type is
            // null.
            if (primitive.type == type) {
                return primitive;
            }
        }
        return NOT_PRIMITIVE;
    }

    /** @return whether this is a primitive type */
    public boolean isPrimitive() { return type != null; }

    /** @return the wrapper type, or null for {@link #NOT_PRIMITIVE} */
    public Class<?> wrapperType() { return wrapperType; }
}
