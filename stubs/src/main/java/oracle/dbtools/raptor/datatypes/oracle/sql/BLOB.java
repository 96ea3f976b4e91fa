/*
 * Stand-in for the SQL command-line tool's data-type library: the BLOB type. Its typed value is
 * the content as a byte[] (from a byte[], a java.sql.Blob, or text read as hex, else Base64).
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.HexFormat;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;

public class BLOB extends DataType {

    public BLOB(TypeMetadata metadata) {
        super(metadata);
    }

    @Override
    public boolean requiresConnection() {
        return true;
    }

    @Override
    public int getSqlDataType(ValueType valueType) {
        return Types.BLOB;
    }

    @Override
    protected Object toTypedValue(Object value) {
        try {
            if (value instanceof byte[]) {
                return value;
            }
            if (value instanceof Blob) {
                return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
            }
            if (value instanceof CharSequence) {
                String text = value.toString().trim();
                return text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*") ? HexFormat.of().parseHex(text)
                        : Base64.getDecoder().decode(text);
            }
        } catch (SQLException | IllegalArgumentException e) {
            throw illegal(value);
        }
        throw illegal(value);
    }

    @Override
    protected String toText(Object typed) {
        return Base64.getEncoder().encodeToString((byte[]) typed);
    }
}
