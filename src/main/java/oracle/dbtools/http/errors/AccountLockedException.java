package oracle.dbtools.http.errors;

/**
 * The database account of the pool is locked, so the service is unavailable (503).
 */
public class AccountLockedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * The fault lies with the pool's database account, not the request, so the kind is
     * SERVER_ERROR.
     */
    public AccountLockedException(final Throwable cause, final Reason... reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }

    public AccountLockedException(final Throwable cause, final Iterable<Reason> reasons) {
        super(503, SERVER_ERROR, cause, reasons);
    }
}
