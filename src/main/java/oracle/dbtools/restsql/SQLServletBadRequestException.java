package oracle.dbtools.restsql;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A request to the REST enabled SQL service that cannot be run as sent (400).
 */
public class SQLServletBadRequestException extends BadRequestException {
    private static final long serialVersionUID = 1L;

    /**
     * The reason is reported against "request" and carries the message named by the error.
     */
    public SQLServletBadRequestException(final SQLServletError error) {
        super(Reason.reason("request", error.message()));
    }

    /**
     * Keeps the failure that made the request unreadable as the cause.
     */
    public SQLServletBadRequestException(final SQLServletError error, final Throwable cause) {
        super(cause, Reason.reason("request", error.message()));
    }
}
