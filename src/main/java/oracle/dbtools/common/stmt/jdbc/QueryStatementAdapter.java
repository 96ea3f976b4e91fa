/*
 * Wraps a prepared statement whose parameters the caller has already bound, passing executeQuery
 * and close straight through to it.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A {@link QueryStatement} of a statement prepared elsewhere.
 */
final class QueryStatementAdapter implements QueryStatement {
    private final PreparedStatement stmt;

    QueryStatementAdapter(final PreparedStatement stmt) {
        this.stmt = stmt;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }

    @Override
    public void close() throws SQLException {
        stmt.close();
    }
}
