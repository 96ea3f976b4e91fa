package oracle.dbtools.core.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A value that knows how to bind itself to a statement parameter.
 */
public interface AutoBindValue {
    /**
     * Bind this value
     * @param stmt the statement
     * @param index the 1-based parameter index
     * @throws SQLException if the value cannot be bound
     */
    void set(PreparedStatement stmt, int index) throws SQLException;
}
