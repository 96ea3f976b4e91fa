package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * The errors of evaluating a resource whose source runs in the database's multilingual engine:
 * missing grants, an environment that does not exist, wrong imports or exports, and errors of the
 * source itself.
 */
public class MLEException extends ResourceGeneratorEvaluationException {
    private static final long serialVersionUID = 1L;

    /**
     * Private: instances come only from the four factories, which wrap the cause alike and differ
     * only by name.
     */
    private MLEException(final SQLException cause) {
        super(cause);
    }

    /**
     * Typed as the base error so callers throw it like any servlet response error.
     */
    public static ServletResponseException invalidGrantsError(final SQLException e) {
        return new MLEException(e);
    }

    public static ServletResponseException invalidEnv(final SQLException e) {
        return new MLEException(e);
    }

    public static ServletResponseException invalidMLEimportExports(final SQLException e) {
        return new MLEException(e);
    }

    public static ServletResponseException userDefinedResourceError(final SQLException e) {
        return new MLEException(e);
    }
}
