package oracle.dbtools.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Conversions between text and the primitive types (and their wrappers).
 */
public final class PrimitiveTypes {

    private PrimitiveTypes() {
    }

    /**
     * Convert a value to a type. A value of the type is returned as is; text (or a secret) is
     * parsed; a boolean converts to the numbers 1 and 0 and a number to a boolean (false for
     * zero).
     *
     * @param value the value, may be null
     * @param type  the wanted type (a wrapper type, a primitive type, String, an enum or
     *              {@link TextSecret})
     * @return the converted value, or null when {@code value} is null
     * @throws IllegalArgumentException when the value cannot be converted
     */
    public static <T> T valueOf(final Object value, final Class<T> type) {
        return valueOf(value, type, false);
    }

    /**
     * Convert a value to a type, as {@link #valueOf(Object, Class)} does.
     *
     * @param value  the value, may be null
     * @param type   the wanted type
     * @param strict when true, text is parsed exactly as given; when false, white space around it
     *               is ignored
     * @return the converted value, or null when {@code value} is null
     * @throws IllegalArgumentException when the value cannot be converted
     */
    @SuppressWarnings("unchecked")
    public static <T> T valueOf(final Object value, final Class<T> type, final boolean strict) {
        if (value == null) {
            return null;
        }
        final Class<?> wrapper = wrapper(type);
        // A value already of the wanted type (after boxing primitives) is returned untouched, even
        // a string with white space.
        if (wrapper.isInstance(value)) {
            return (T) value;
        }
        // Checked before the text branches: any value, whatever its type, becomes a secret of its
        // toString() text.
        if (wrapper == TextSecret.class) {
            return (T) SecretsUtil.toTextSecret(String.valueOf(value).toCharArray(), true);
        }
        // A boolean becomes "1" or "0" and is parsed as the wanted number type, e.g. true to
        // BigDecimal gives 1.
        if (value instanceof Boolean && isNumeric(wrapper)) {
            return (T) number(((Boolean) value) ? "1" : "0", wrapper);
        }
        if (value instanceof Number && wrapper == Boolean.class) {
            return (T) Boolean.valueOf(!isZero((Number) value));
        }
        // A secret's text is revealed only here, once the cheaper conversions have failed.
        String text = value instanceof TextSecret ? SecretsUtil.decryptSecret((TextSecret) value) : value.toString();
        // Returned before trimming, so String keeps its white space even when not strict.
        if (wrapper == String.class) {
            return (T) text;
        }
        if (!strict) {
            text = text.trim();
        }
        if (wrapper == Boolean.class) {
            // Only "true" and "false" in any case are accepted; "1", "yes" and the empty text
            // fail.
            if ("true".equalsIgnoreCase(text)) {
                return (T) Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return (T) Boolean.FALSE;
            }
            throw new IllegalArgumentException("Not a boolean value: " + text);
        }
        if (wrapper == Character.class) {
            if (text.length() != 1) {
                throw new IllegalArgumentException("Not a single character: " + text);
            }
            return (T) Character.valueOf(text.charAt(0));
        }
        if (wrapper.isEnum()) {
            return (T) enumValue(wrapper, text);
        }
        if (isNumeric(wrapper)) {
            return (T) number(text, wrapper);
        }
        // Reached for types with no rule here, e.g. a date.
        throw new IllegalArgumentException("Cannot convert a " + value.getClass().getName() + " to " + type.getName());
    }

    /**
     * Tries the exact constant name first, then the name upper-cased with Locale.ROOT, so "red"
     * finds RED whatever the default locale. If both fail the exception goes to the caller.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(final Class<?> type, final String text) {
        try {
            return Enum.valueOf((Class) type, text);
        } catch (IllegalArgumentException e) {
            return Enum.valueOf((Class) type, text.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The last branch serves BigDecimal; the caller checked the type is numeric.
     */
    private static Object number(final String text, final Class<?> type) {
        // NumberFormatException is an IllegalArgumentException
        if (type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == Long.class) {
            return Long.valueOf(text);
        } else if (type == Short.class) {
            return Short.valueOf(text);
        } else if (type == Byte.class) {
            return Byte.valueOf(text);
        } else if (type == Double.class) {
            return Double.valueOf(text);
        } else if (type == Float.class) {
            return Float.valueOf(text);
        } else if (type == BigInteger.class) {
            return new BigInteger(text);
        } else {
            return new BigDecimal(text);
        }
    }

    /**
     * Boxes a primitive type so isInstance() and the type checks above work; void maps to Void.
     */
    private static Class<?> wrapper(final Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }

    /**
     * @param type a type
     * @return true when the type is a number type: a numeric primitive or a {@link Number}
     */
    public static boolean isNumeric(final Class<?> type) {
        final Class<?> wrapper = wrapper(type);
        // Goes through wrapper() so int.class counts as numeric as Integer does.
        return Number.class.isAssignableFrom(wrapper);
    }

    /**
     * @param value a value
     * @return true when the value is a boxed primitive (a boolean, a character or a primitive
     *         number)
     */
    public static boolean isPrimitive(final Object value) {
        return value instanceof Boolean || value instanceof Character || value instanceof Integer
                || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof Double || value instanceof Float;
    }

    /**
     * @param value a number
     * @return true when the number equals zero
     */
    public static boolean isZero(final Number value) {
        // BigDecimal is tested by sign, so 0.00 counts as zero even with a scale.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).signum() == 0;
        }
        if (value instanceof Double || value instanceof Float) {
            // Compared as double, so -0.0 is zero and NaN is not.
            return value.doubleValue() == 0d;
        }
        return value.longValue() == 0L;
    }

    /**
     * @param value a value, may be null
     * @return the value as text: a byte array as base64, anything else by its {@code toString()};
     *         null when the value is null
     */
    public static String string(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof BigDecimal) {
            // Plain text avoids exponents, e.g. 1E+3 prints as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
