package oracle.dbtools.rest.resource.jdbc;

import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.SimpleResultSet;

/**
 * A forward-only, read-only result set over rows held in memory (values by column name, names
 * matched without regard to case), for metadata that is read from something else than a query
 * but handed to code that reads result sets. Its statement is one of the given connection, so
 * that readers can reach the connection; the other members of a statement are not supported.
 */
public abstract class RowsResultSet extends SimpleResultSet {
    private final List<String> columns;
    private final Connection connection;

    /**
     * @param columns the names of the columns, in order
     * @param connection the connection the rows belong to, may be null
     */
    protected RowsResultSet(final List<String> columns, final Connection connection) {
        // Copied so later changes to the caller's list cannot shift the order in which add picks
        // values; List.copyOf throws on a null name.
        this.columns = List.copyOf(columns);
        this.connection = connection;
        for (final String column : columns) {
            // Every column is declared VARCHAR with no precision or scale, whatever type the
            // stored values have.
            addColumn(column, Types.VARCHAR, 0, 0);
        }
    }

    /**
     * @param columns the names of the columns, in order
     * @param rows the rows, values by column name
     * @return the rows, as the value of a cursor column
     */
    protected static RowsResultSet cursor(final List<String> columns, final List<Map<String, Object>> rows) {
        // Anonymous subclass because the type is abstract; with no connection, the statement's
        // getConnection returns null.
        final RowsResultSet cursor = new RowsResultSet(columns, null) {
        };
        rows.forEach(cursor::add);
        return cursor;
    }

    /**
     * Add a row
     * @param values the values of the row, by column name
     */
    protected final void add(final Map<String, Object> values) {
        // Case-insensitive keys, so "NAME" and "name" both fill column "name"; if values holds
        // both, the one iterated last wins.
        final Map<String, Object> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(values);
        // Values follow the column order; a column missing from values gets null, and keys that
        // match no column are dropped.
        addRow(columns.stream().map(copy::get).toArray());
    }

    /**
     * A value that is not a CLOB reads as none, so that readers take it as text.
     */
    @Override
    public Clob getClob(final int column) throws SQLException {
        final Object value = getObject(column);
        return value instanceof Clob ? (Clob) value : null;
    }

    /**
     * Builds a new proxy on each call, so two calls never return equal statements.
     */
    @Override
    public Statement getStatement() {
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getConnection":
                        return connection;
                    case "toString":
                        return "Statement of " + getClass().getSimpleName();
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        // Identity, consistent with the identity hash above.
                        return proxy == args[0];
                    default:
                        // Every other Statement method, close included, throws.
                        throw new SQLFeatureNotSupportedException();
                    }
                });
    }
}
