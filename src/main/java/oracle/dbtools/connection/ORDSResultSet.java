/*
 * Wraps a JDBC ResultSet so that guest-language code in a GraalVM polyglot context can walk rows
 * and read columns as strings, using the members marked with @HostAccess.Export. Callers advance
 * with next() and then read columns of the current row. LOB columns come back as text: binary
 * values as Base64 and character values read in full.
 */
package oracle.dbtools.connection;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.graalvm.polyglot.HostAccess;

public class ORDSResultSet {

    /**
     * Row position lives in this wrapped cursor, so next() calls from the guest side move the
     * underlying cursor directly.
     */
    private final ResultSet resultSet;

    ORDSResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @HostAccess.Export
    public ORDSResultSetMetaData getMetaData() throws SQLException {
        return new ORDSResultSetMetaData(resultSet.getMetaData());
    }

    @HostAccess.Export
    public boolean next() throws SQLException {
        return resultSet.next();
    }

    @HostAccess.Export
    public String getString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex);
    }

    @HostAccess.Export
    public String getBlob(int columnIndex) throws SQLException {

        Blob blob = resultSet.getBlob(columnIndex);
        if (blob == null) {
            return null;
        }

        // JDBC LOB positions start at 1, so this reads the whole value from its first byte; an
        // empty BLOB gives an empty array and so an empty string.
        byte[] bdata = blob.getBytes(1, (int) blob.length());
        byte[] encondedBlob = Base64.getEncoder().encode(bdata);
        String blobToString = new String(encondedBlob);

        return blobToString;
    }


    @HostAccess.Export
    public String getClob(int columnIndex) throws SQLException, IOException {

        StringBuilder clobToString = new StringBuilder();
        Clob clob = resultSet.getClob(columnIndex);
        if (clob == null) {
            return null;
        }
        // Reads one character at a time until read() returns -1, and the check keeps that end
        // marker out of the text. Try-with-resources closes the reader even when a read fails.
        try (Reader reader = clob.getCharacterStream()) {
            int c;
            do {
                c = reader.read();
                if (c != -1) {
                    clobToString.append((char) c);
                }
            } while (c != -1);
        }
        return clobToString.toString();
    }

    @HostAccess.Export
    public String getColumnAsString(int columnIndex, int columnType) throws SQLException, IOException {
        // 2004 and 2005 are the JDBC type codes java.sql.Types.BLOB and CLOB. Every other type
        // falls back to the driver's getString conversion.
        if (columnType == 2004) {
            return getBlob(columnIndex);
        } else if (columnType == 2005) {
            return getClob(columnIndex);
        } else {
            return getString(columnIndex);
        }
    }
}
