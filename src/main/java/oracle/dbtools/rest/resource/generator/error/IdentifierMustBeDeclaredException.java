package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

/**
 * The error of evaluating a resource when the resource's PL/SQL uses an identifier that is not declared (PLS-00201).
 */
public class IdentifierMustBeDeclaredException extends ResourceGeneratorEvaluationException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private: only types of this package create it from the SQLException it wraps.
     */
    IdentifierMustBeDeclaredException(final SQLException cause) {
        super(cause);
    }
}
