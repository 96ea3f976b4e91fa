/*
 * Stand-in for the SQL command-line tool's data-type library: a database type as the code binds and
 * reads it. It turns input (JSON text, numbers, JDBC objects) into its typed value
 * (getDataValue), names its JDBC type code, gives its text form, and binds its values to a
 * statement (getBind). The types themselves are in oracle.dbtools.raptor.datatypes.oracle.sql;
 * DataTypeFactory picks one from a type's metadata.
 */
package oracle.dbtools.raptor.datatypes;

import java.util.Locale;

public abstract class DataType {
    private final TypeMetadata metadata;

    protected DataType(TypeMetadata metadata) {
        this.metadata = metadata;
    }

    public TypeMetadata getTypeMetadata() {
        return metadata;
    }

    /** The declared type, e.g. "VARCHAR2" or "TIMESTAMP WITH TIME ZONE". */
    public String getDataTypeString() {
        String type = metadata.get_data_type();
        return type == null ? null : type.toUpperCase(Locale.ROOT);
    }

    /** The base type the declared type belongs to, e.g. "VECTOR" for a vector alias. */
    public String getBaseDataTypeString() {
        String type = metadata.get_base_type();
        return type == null ? null : type.toUpperCase(Locale.ROOT);
    }

    public boolean isSupported() {
        return true;
    }

    /** True for types whose values are database objects (LOB locators, cursors). */
    public boolean requiresConnection() {
        return false;
    }

    public EncodeAs getEncodeAs() {
        return EncodeAs.STRING;
    }

    /** The java.sql.Types code (JDBC) or the database's type code (DATUM, DEFAULT) of the type. */
    public abstract int getSqlDataType(ValueType valueType);

    /**
     * A value of this type from the given input; null gives SQL NULL.
     *
     * @throws DataTypeIllegalArgumentException when the input is no value of this type
     */
    public DataValue getDataValue(Object value) {
        return new TypedDataValue(this, value == null ? null : toTypedValue(value));
    }

    public BindingStrategy getBind(BindContext<?> context, DataBinding binding) {
        return new BindingStrategy(context, binding);
    }

    /** The typed value held for the input, which is not null. */
    protected abstract Object toTypedValue(Object value);

    /** The typed value in the asked form. */
    protected Object toValue(Object typed, ValueType valueType) {
        return typed;
    }

    /** The text form of a typed value, which is not null. */
    protected String toText(Object typed) {
        return typed.toString();
    }

    protected DataTypeIllegalArgumentException illegal(Object value) {
        return new DataTypeIllegalArgumentException("Value of class " + value.getClass().getName()
                + " is not valid for data type " + getDataTypeString() + ": " + value);
    }

    @Override
    public String toString() {
        return getDataTypeString();
    }
}
