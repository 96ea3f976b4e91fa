package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A prepared query whose parameters are bound by name.
 */
public interface BindableQuery extends AutoCloseable {
    /**
     * Bind the parameter values
     * @param values the values by parameter name
     * @return this query
     * @throws SQLException if a value cannot be bound
     */
    BindableQuery bind(Map<String, ?> values) throws SQLException;

    /**
     * Runs the query with the values bound so far and returns its rows.
     */
    ResultSet executeQuery() throws SQLException;

    @Override
    void close() throws SQLException;
}
