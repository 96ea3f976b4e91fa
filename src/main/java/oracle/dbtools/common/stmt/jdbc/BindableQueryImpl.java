/*
 * Runs a query of a Statement on a JDBC statement that is already prepared: bind applies the
 * values by name through the inherited binding, then executeQuery runs it.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared query of a {@link Statement}.
 */
final class BindableQueryImpl extends BindableBase implements BindableQuery {
    BindableQueryImpl(final PreparedStatement preparedStatement, final Statement stmt) {
        super(preparedStatement, stmt);
    }

    @Override
    public BindableQuery bind(final Map<String, ?> values) throws SQLException {
        bindAll(values);
        // Returning this lets a caller chain bind(values).executeQuery().
        return this;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return preparedStatement().executeQuery();
    }
}
