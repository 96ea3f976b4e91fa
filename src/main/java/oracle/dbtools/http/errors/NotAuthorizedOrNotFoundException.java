package oracle.dbtools.http.errors;

/**
 * The resource does not exist or the client may not know of it; both give 404 so neither is revealed.
 */
public class NotAuthorizedOrNotFoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public NotAuthorizedOrNotFoundException() {
        // Always USER_ERROR with no reasons, so the response cannot tell the two cases apart.
        super(404, USER_ERROR);
    }
}
