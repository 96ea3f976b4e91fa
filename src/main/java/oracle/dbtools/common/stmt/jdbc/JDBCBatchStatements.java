package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Statements run together as one JDBC batch.
 */
public interface JDBCBatchStatements {
    /**
     * Run the statements
     * @param conn the connection
     * @return the update count of each statement
     * @throws SQLException if the batch fails
     */
    int[] execute(Connection conn) throws SQLException;
}
