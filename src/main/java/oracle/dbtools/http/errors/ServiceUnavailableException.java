/*
 * A 503 meaning the service cannot handle the request now. Unlike siblings such as
 * DatabaseConnectionException, it also lets the caller choose the error kind.
 */
package oracle.dbtools.http.errors;

/**
 * The service cannot handle the request now (503).
 */
public class ServiceUnavailableException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(final Reason... reasons) {
        super(503, SERVER_ERROR, reasons);
    }

    public ServiceUnavailableException(final Throwable cause, final Reason... reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }

    /**
     * A kind other than SERVER_ERROR changes only the kind recorded for this 503; the status stays
     * 503.
     */
    public ServiceUnavailableException(final Kind kind, final Throwable cause, final Reason... reasons) {
        super(503, kind, cause, reasons);
    }

    public ServiceUnavailableException(final Kind kind, final Throwable cause, final Iterable<Reason> reasons) {
        super(503, kind, cause, reasons);
    }
}
