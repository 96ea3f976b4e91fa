/*
 * Stand-in for the Oracle JDBC driver's Datum: a database value held as its bytes. Subclasses
 * that have a string form say so through isConvertibleTo(String.class); toJdbc gives the plain
 * Java value that the stand-in statements bind in place of the Datum (by default its bytes).
 */
package oracle.sql;

import java.sql.SQLException;

public abstract class Datum {
    private final byte[] bytes;

    protected Datum() {
        this(null);
    }

    protected Datum(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    /** The value's bytes, not copied: they must not be changed. */
    public byte[] shareBytes() {
        return bytes;
    }

    public long getLength() {
        return shareBytes().length;
    }

    public boolean isConvertibleTo(Class<?> type) {
        return false;
    }

    public String stringValue() throws SQLException {
        throw new SQLException("Conversion to String is not supported", "99999", 17097);
    }

    /** The value as the Java object a JDBC driver takes and returns for it. */
    public Object toJdbc() throws SQLException {
        return shareBytes();
    }
}
