/*
 * Stand-in for the SQL command-line tool's data-type library: a value of a data type, with its
 * Java value in the forms of ValueType and its text form.
 */
package oracle.dbtools.raptor.datatypes;

import oracle.dbtools.raptor.datatypes.util.StringValue;

public interface DataValue {

    DataType getDataType();

    /** The value as its data type holds it (null for SQL NULL). */
    Object getTypedValue();

    Object getTypedValue(ValueType valueType);

    boolean isSupported();

    boolean isNull();

    StringValue getStringValue();
}
