package oracle.dbtools.connection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.graalvm.polyglot.HostAccess;

/**
 * The database connection of a GraphQL request, as the GraphQL engine script sees it: the script
 * runs its queries through {@link #executeQuery(String, List)}.
 */
public class ORDSConnection {

    private final Connection connection;

    public ORDSConnection(final Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the wrapped connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Runs a query, binding the values to its parameters in order. The rows are read whole, so
     * the statement is closed before the script reads them.
     *
     * @param sql   the query
     * @param binds the values of its parameters
     * @return the rows of the query
     * @throws SQLException the query failed
     */
    @HostAccess.Export
    public ORDSResultSet executeQuery(final String sql, final List<Object> binds) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < binds.size(); i++) {
                statement.setObject(i + 1, binds.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                final CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                rows.populate(resultSet);
                return new ORDSResultSet(rows);
            }
        }
    }
}
