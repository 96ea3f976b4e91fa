/*
 * Stand-in for the SQL command-line tool's data-type library: the CLOB and NCLOB types. Its typed
 * value is the content as a String (from text, a java.sql.Clob or a Reader).
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;

public class CLOB extends DataType {

    public CLOB(TypeMetadata metadata) {
        super(metadata);
    }

    @Override
    public boolean requiresConnection() {
        return true;
    }

    @Override
    public int getSqlDataType(ValueType valueType) {
        return Types.CLOB;
    }

    @Override
    protected Object toTypedValue(Object value) {
        try {
            if (value instanceof Clob) {
                return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
            }
            if (value instanceof Reader) {
                StringWriter text = new StringWriter();
                ((Reader) value).transferTo(text);
                return text.toString();
            }
        } catch (SQLException | IOException e) {
            throw illegal(value);
        }
        return value.toString();
    }
}
