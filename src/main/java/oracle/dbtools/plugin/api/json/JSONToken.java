package oracle.dbtools.plugin.api.json;

import java.math.BigDecimal;

/**
 * One token of a JSON text, as a {@link JSONReader} gives them.
 */
public interface JSONToken {

    /**
     * The kinds of token.
     */
    enum Type {
        /** The start of an object: {@code &#123;} */
        START_OBJECT,
        /** The end of an object: {@code &#125;} */
        END_OBJECT,
        /** The start of an array: {@code [} */
        START_ARRAY,
        /** The end of an array: {@code ]} */
        END_ARRAY,
        /** The name of an object's property */
        PROPERTY_NAME,
        /** A string value */
        STRING_VALUE,
        /** A number value */
        NUMERIC_VALUE,
        /** {@code true} or {@code false} */
        BOOLEAN_VALUE,
        /** {@code null} */
        NULL_VALUE
    }

    /**
     * @return the kind of token
     */
    Type type();

    /**
     * @return the property name of a {@link Type#PROPERTY_NAME} token, else null
     */
    String propertyName();

    /**
     * @return the text of a {@link Type#STRING_VALUE} token, else null
     */
    String stringValue();

    /**
     * @return the number of a {@link Type#NUMERIC_VALUE} token, else null
     */
    BigDecimal numberValue();

    /**
     * @return the value of a {@link Type#BOOLEAN_VALUE} token, else false
     */
    boolean booleanValue();
}
