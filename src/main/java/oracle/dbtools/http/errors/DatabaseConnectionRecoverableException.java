package oracle.dbtools.http.errors;

/**
 * The connection to the database failed in a way that a retry may overcome (503).
 */
public class DatabaseConnectionRecoverableException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * Status and kind match DatabaseConnectionException; only the type sets the retryable case
     * apart.
     */
    public DatabaseConnectionRecoverableException(final Throwable cause, final Reason... reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }

    public DatabaseConnectionRecoverableException(final Throwable cause, final Iterable<Reason> reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }
}
