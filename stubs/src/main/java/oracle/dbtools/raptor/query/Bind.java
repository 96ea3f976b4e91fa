/*
 * Stand-in for the SQL command-line tool's bind variable: a name, a declared type, a direction and
 * a value, held as text (getValue) and, when it was given as one, as a data value (getDataValue);
 * the text of a data value is its string value.
 */
package oracle.dbtools.raptor.query;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

public class Bind {

    public enum Mode {
        IN, OUT, INOUT
    }

    private final String name;
    private final String type;
    private final String value;
    private final DataValue dataValue;
    private final Mode mode;

    /**
     * @param size the declared length of a character type, or null (the stand-in does not limit values)
     * @param dataValue the value as a data value, or null to keep the text value only
     */
    public Bind(String name, String type, Integer size, String value, DataValue dataValue, Mode mode) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.dataValue = dataValue;
        this.mode = mode;
    }

    public Bind(String name, DataType dataType, DataValue dataValue, Mode mode) {
        this.name = name;
        this.type = dataType == null ? null : dataType.getDataTypeString();
        this.dataValue = dataValue;
        this.value = dataValue == null || dataValue.isNull() ? null : dataValue.getStringValue().toString();
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /** The value as a data value, or null when the bind holds only text. */
    public DataValue getDataValue() {
        return dataValue;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return ":" + name + " " + type + " = " + value;
    }
}
