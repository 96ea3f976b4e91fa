/*
 * A 404 for a request that names no resource. Dispatcher throws it when no servlet matches, or
 * when the matched adaptor's metadata marks it disabled for the request.
 */
package oracle.dbtools.http.errors;

/**
 * The request does not name a resource that exists (404).
 */
public class NotFoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super(404, USER_ERROR);
    }

    public NotFoundException(final Reason... reasons) {
        super(404, USER_ERROR, reasons);
    }

    public NotFoundException(final Throwable cause) {
        super(404, USER_ERROR, cause);
    }
}
