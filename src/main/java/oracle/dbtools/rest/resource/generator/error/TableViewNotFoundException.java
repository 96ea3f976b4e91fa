package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

/**
 * The error of evaluating a resource when the resource's SQL names a table or view that does not exist (ORA-00942).
 */
public class TableViewNotFoundException extends ResourceGeneratorEvaluationException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private: only types of this package create it from the SQLException it wraps.
     */
    TableViewNotFoundException(final SQLException cause) {
        super(cause);
    }
}
