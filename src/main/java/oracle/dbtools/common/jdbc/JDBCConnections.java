package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.pools.ConnectionType;

/**
 * Tells what kind of database a connection is connected to.
 */
public final class JDBCConnections {
    private JDBCConnections() {
    }

    /**
     * Whether a connection is to a MySQL database
     * @param conn the connection
     * @return true for MySQL
     * @throws SQLException when the kind of the database cannot be read
     */
    public static boolean isMySQL(final Connection conn) throws SQLException {
        // A null connection gives false rather than throwing.
        return conn != null && ConnectionType.MYSQL.matches(conn);
    }
}
