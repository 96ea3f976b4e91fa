package oracle.dbtools.common.jdbc;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds arrays to the parameters of a statement, and frees the arrays it made when closed.
 */
public final class JDBCArrays implements AutoCloseable {
    private static final String VARCHAR = "VARCHAR";

    private final PreparedStatement stmt;
    /**
     * Every array made is kept here so that close can free it.
     */
    private final List<Array> arrays = new ArrayList<>();

    private JDBCArrays(final PreparedStatement stmt) {
        this.stmt = stmt;
    }

    /**
     * The array binder of a statement
     * @param stmt the statement
     * @return the binder
     * @throws SQLException if the statement cannot make arrays
     */
    public static JDBCArrays arrays(final PreparedStatement stmt) throws SQLException {
        return new JDBCArrays(stmt);
    }

    /**
     * Bind an array of text
     * @param index the parameter index
     * @param values the values
     * @throws SQLException if the array cannot be bound
     */
    public void setStringArray(final int index, final String[] values) throws SQLException {
        final Array array = stmt.getConnection().createArrayOf(VARCHAR, values);
        // Recorded before binding, so an array whose bind fails is still freed on close.
        arrays.add(array);
        stmt.setArray(index, array);
    }

    @Override
    public void close() throws SQLException {
        for (final Array array : arrays) {
            array.free();
        }
        // Cleared so that a second close frees nothing twice.
        arrays.clear();
    }
}
