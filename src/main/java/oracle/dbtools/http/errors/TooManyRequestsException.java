package oracle.dbtools.http.errors;

/**
 * Too many requests are in progress; the client should retry later (429).
 */
public class TooManyRequestsException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public TooManyRequestsException(final Throwable cause, final Iterable<Reason> reasons) {
        // Reported as USER_ERROR, so it groups with the 4xx kinds rather than server failures.
        super(429, USER_ERROR, cause, reasons);
    }
}
