package oracle.dbtools.http.errors;

/**
 * An operation the request waited for did not finish in time (504).
 */
public class GatewayTimeoutException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * Always a server error with a cause; there is no constructor without one.
     */
    public GatewayTimeoutException(final Throwable cause, final Reason... reasons) {
        super(504, SERVER_ERROR, cause, reasons);
    }
}
