/*
 * Immutable JSON tokens: each token has a type and at most one payload, which is text for property
 * names and strings, a BigDecimal for numbers, or a flag for booleans. Tokens with no payload, and
 * the two boolean tokens, are shared instances handed out by the factories, while names, strings
 * and numbers get a new token on each call. The accessors read the payload back, and any accessor
 * that does not match the token's type gives null or false.
 */
package oracle.dbtools.json;

import java.math.BigDecimal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A {@link JSONToken}.
 */
public final class JSONTokenImpl implements JSONToken {

    /**
     * The same instance is returned on every call, which is possible because every field is final.
     */
    private static final JSONTokenImpl START_OBJECT = new JSONTokenImpl(Type.START_OBJECT, null, null, false);
    private static final JSONTokenImpl END_OBJECT = new JSONTokenImpl(Type.END_OBJECT, null, null, false);
    private static final JSONTokenImpl START_ARRAY = new JSONTokenImpl(Type.START_ARRAY, null, null, false);
    private static final JSONTokenImpl END_ARRAY = new JSONTokenImpl(Type.END_ARRAY, null, null, false);
    private static final JSONTokenImpl NULL = new JSONTokenImpl(Type.NULL_VALUE, null, null, false);
    /**
     * TRUE and FALSE differ only in bool; every other token keeps bool false.
     */
    private static final JSONTokenImpl TRUE = new JSONTokenImpl(Type.BOOLEAN_VALUE, null, null, true);
    private static final JSONTokenImpl FALSE = new JSONTokenImpl(Type.BOOLEAN_VALUE, null, null, false);

    private final Type type;
    /**
     * Holds the property name or the string value; the type tells which, and it is null for every
     * other type.
     */
    private final String text;
    private final BigDecimal number;
    private final boolean bool;

    /**
     * Private, so only the factories below create tokens, and each type is paired only with its
     * own payload.
     */
    private JSONTokenImpl(final Type type, final String text, final BigDecimal number, final boolean bool) {
        this.type = type;
        this.text = text;
        this.number = number;
        this.bool = bool;
    }

    /** @return a {@link Type#START_OBJECT} token */
    public static JSONToken startObject() {
        return START_OBJECT;
    }

    /** @return an {@link Type#END_OBJECT} token */
    public static JSONToken endObject() {
        return END_OBJECT;
    }

    /** @return a {@link Type#START_ARRAY} token */
    static JSONToken startArray() {
        return START_ARRAY;
    }

    /** @return an {@link Type#END_ARRAY} token */
    static JSONToken endArray() {
        return END_ARRAY;
    }

    /**
     * @param name a property name
     * @return a {@link Type#PROPERTY_NAME} token
     */
    public static JSONToken propertyName(final String name) {
        return new JSONTokenImpl(Type.PROPERTY_NAME, name, null, false);
    }

    /**
     * @param value a string
     * @return a {@link Type#STRING_VALUE} token
     */
    static JSONToken string(final String value) {
        return new JSONTokenImpl(Type.STRING_VALUE, value, null, false);
    }

    /**
     * @param value a number
     * @return a {@link Type#NUMERIC_VALUE} token
     */
    static JSONToken number(final BigDecimal value) {
        return new JSONTokenImpl(Type.NUMERIC_VALUE, null, value, false);
    }

    /**
     * @param value a boolean
     * @return a {@link Type#BOOLEAN_VALUE} token
     */
    static JSONToken bool(final boolean value) {
        // bool(true) returns the shared TRUE, so two true tokens are the same instance.
        return value ? TRUE : FALSE;
    }

    /** @return a {@link Type#NULL_VALUE} token */
    static JSONToken nullValue() {
        return NULL;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String propertyName() {
        // Both names and strings live in text, so the type check keeps a string token from
        // reporting a property name.
        return type == Type.PROPERTY_NAME ? text : null;
    }

    @Override
    public String stringValue() {
        return type == Type.STRING_VALUE ? text : null;
    }

    @Override
    public BigDecimal numberValue() {
        // No type check is needed: every factory except number(...) passes a null number.
        return number;
    }

    @Override
    public boolean booleanValue() {
        // True only for the TRUE token; false for every other token, including FALSE.
        return bool;
    }

    @Override
    public String toString() {
        // For example, propertyName("id") prints as PROPERTY_NAME(id) and string("id") as
        // STRING_VALUE("id"); only the quotes tell them apart.
        switch (type) {
        case PROPERTY_NAME:
            return type + "(" + text + ")";
        case STRING_VALUE:
            return type + "(\"" + text + "\")";
        case NUMERIC_VALUE:
            return type + "(" + number + ")";
        case BOOLEAN_VALUE:
            return type + "(" + bool + ")";
        default:
            // Structural tokens and the null token have no payload, so only the type is printed.
            return type.toString();
        }
    }
}
