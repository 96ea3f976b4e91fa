package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query whose parameters are already bound.
 */
public interface QueryStatement extends AutoCloseable {
    /**
     * Runs the query with whatever values were bound when it was prepared.
     */
    ResultSet executeQuery() throws SQLException;

    @Override
    void close() throws SQLException;
}
