/*
 * Signals a 403 refusal, classed as a user error; the second constructor also attaches reasons.
 */
package oracle.dbtools.http.errors;

/**
 * The request is understood but refused (403).
 */
public class ForbiddenException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public ForbiddenException() {
        super(403, USER_ERROR);
    }

    public ForbiddenException(final Reason... reasons) {
        super(403, USER_ERROR, reasons);
    }
}
