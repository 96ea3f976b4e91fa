package oracle.dbtools.http.errors;

/**
 * No connection to the database could be made, so the service is unavailable (503).
 */
public class DatabaseConnectionException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * Every constructor requires a cause, so the connection failure stays attached.
     */
    public DatabaseConnectionException(final Throwable cause, final Reason... reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }

    public DatabaseConnectionException(final Throwable cause, final Iterable<Reason> reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }
}
