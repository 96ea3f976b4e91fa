package oracle.dbtools.http.errors;

/**
 * The database rejected the credentials of the pool, so the service is unavailable (503).
 */
public class DatabaseCredentialException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * The pool's credentials fail, not the client's, so the status is 503 rather than 401.
     */
    public DatabaseCredentialException(final Throwable cause, final Reason... reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }

    public DatabaseCredentialException(final Throwable cause, final Iterable<Reason> reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }
}
