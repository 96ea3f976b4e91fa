package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

/**
 * The error of evaluating a resource when an identifier of the resource's SQL is not valid (ORA-00904).
 */
public class InvalidIdentifierException extends ResourceGeneratorEvaluationException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private: only types of this package create it from the SQLException it wraps.
     */
    InvalidIdentifierException(final SQLException cause) {
        super(cause);
    }
}
