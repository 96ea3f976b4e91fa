/*
 * Stand-in for the document store library's bind of a generated query (see QueryException).
 */
package oracle.json.parser;

import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

/**
 * A value a generated condition binds: its SQL expression, and the statement parameters it sets.
 */
public abstract class BindValue {

    /**
     * Appends the SQL expression passed for this value.
     */
    public abstract void expression(StringBuilder sb, int indent, boolean allowBinds, String path)
        throws QueryException;

    /**
     * Sets the parameters after index; returns the last index set.
     */
    public abstract int bind(OraclePreparedStatement stmt, int index, boolean strict) throws SQLException;
}
