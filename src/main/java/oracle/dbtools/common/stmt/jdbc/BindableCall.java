package oracle.dbtools.common.stmt.jdbc;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared call whose parameters are bound by name and whose OUT parameters are read by name.
 */
public interface BindableCall extends AutoCloseable {
    /**
     * Bind the parameter values
     * @param values the values by parameter name
     * @throws SQLException if a value cannot be bound
     */
    void bind(Map<String, ?> values) throws SQLException;

    /**
     * Add the values bound so far to the batch; a call with a batch runs the batch
     * @throws SQLException if the values cannot be added
     */
    void batch() throws SQLException;

    /**
     * Run the call
     * @return its OUT parameters
     * @throws SQLException if it fails
     */
    BindableCallResults execute() throws SQLException;

    /**
     * The statement of the call
     * @return the statement
     */
    Statement statement();

    /**
     * Declared with SQLException rather than Exception, so a try-with-resources block around a
     * call only has to handle SQLException.
     */
    @Override
    void close() throws SQLException;
}
