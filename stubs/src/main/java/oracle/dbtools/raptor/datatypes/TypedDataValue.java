/*
 * Stand-in for the SQL command-line tool's data-type library: the data values that DataType
 * makes, holding the typed value.
 */
package oracle.dbtools.raptor.datatypes;

import java.util.Objects;

import oracle.dbtools.raptor.datatypes.util.StringValue;

final class TypedDataValue implements DataValue {
    private final DataType dataType;
    private final Object value;

    TypedDataValue(DataType dataType, Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public Object getTypedValue() {
        return value;
    }

    @Override
    public Object getTypedValue(ValueType valueType) {
        return value == null ? null : dataType.toValue(value, valueType);
    }

    @Override
    public boolean isSupported() {
        return dataType.isSupported();
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public StringValue getStringValue() {
        return new StringValue(value == null ? null : dataType.toText(value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypedDataValue && ((TypedDataValue) other).dataType == dataType
                && Objects.deepEquals(((TypedDataValue) other).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getStringValue().toString());
    }

    @Override
    public String toString() {
        return String.valueOf(getStringValue());
    }
}
