package oracle.dbtools.http.cors;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * A cross origin request, or its preflight, that the resource does not allow (403).
 */
public class CORSAccessDeniedException extends ForbiddenException {
    private static final long serialVersionUID = 1L;

    public CORSAccessDeniedException(final String endpoint) {
        // The reason is attached to "origin", and its message names the endpoint, which is the
        // request URI that refused the origin.
        super(Reason.reason("origin", HttpMessages.from("CORSAccessDenied", endpoint)));
    }
}
