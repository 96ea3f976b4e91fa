package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Reads the text of a {@link Clob}, and frees the Clob when closed.
 */
public class ClobReader extends Reader {
    private final Clob clob;
    private final Reader reader;

    /**
     * @param clob the Clob
     * @throws SQLException if its text cannot be read
     */
    public ClobReader(final Clob clob) throws SQLException {
        this.clob = clob;
        // The stream is opened here, so a Clob that cannot be read fails at construction with a
        // SQLException.
        this.reader = clob.getCharacterStream();
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } finally {
            // The Clob is freed even when closing the reader throws. Its SQLException is wrapped
            // because Reader.close may only throw IOException.
            try {
                clob.free();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }
}
