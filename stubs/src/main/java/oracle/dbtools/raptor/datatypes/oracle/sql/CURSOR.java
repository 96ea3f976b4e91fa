/*
 * Stand-in for the SQL command-line tool's data-type library: the REF CURSOR type. Its typed
 * value is the cursor's open java.sql.ResultSet; it is only read, never bound as input.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.ResultSet;
import java.sql.Types;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleTypes;

public class CURSOR extends DataType {

    public CURSOR(TypeMetadata metadata) {
        super(metadata);
    }

    @Override
    public boolean requiresConnection() {
        return true;
    }

    @Override
    public int getSqlDataType(ValueType valueType) {
        return valueType == ValueType.JDBC ? Types.REF_CURSOR : OracleTypes.CURSOR;
    }

    @Override
    protected Object toTypedValue(Object value) {
        if (value instanceof ResultSet) {
            return value;
        }
        throw illegal(value);
    }
}
