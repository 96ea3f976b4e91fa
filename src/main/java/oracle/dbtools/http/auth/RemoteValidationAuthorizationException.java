package oracle.dbtools.http.auth;

import oracle.dbtools.http.errors.UnauthorizedException;

/**
 * A remote validation constraint refused the request (401, with no challenge).
 */
public class RemoteValidationAuthorizationException extends UnauthorizedException {
    private static final long serialVersionUID = 1L;

    public RemoteValidationAuthorizationException() {
        // Both arguments are null; the 401 carries no challenge to answer.
        super(null, null);
    }
}
