package oracle.dbtools.connection;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.graalvm.polyglot.HostAccess;

/**
 * The columns of an {@link ORDSResultSet}, as the GraphQL engine script sees them.
 */
public class ORDSResultSetMetaData {

    private final ResultSetMetaData metaData;

    ORDSResultSetMetaData(final ResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    @HostAccess.Export
    public int getColumnCount() throws SQLException {
        return metaData.getColumnCount();
    }

    @HostAccess.Export
    public String getColumnName(final int column) throws SQLException {
        return metaData.getColumnName(column);
    }

    /**
     * @param column the column, from 1
     * @return its {@link java.sql.Types} code, which the script hands to
     *         {@link ORDSResultSet#getColumnAsString(int, int)}
     * @throws SQLException the type cannot be read
     */
    @HostAccess.Export
    public int getColumnType(final int column) throws SQLException {
        return metaData.getColumnType(column);
    }
}
