package oracle.dbtools.http.errors;

/**
 * Sends the client to the new location of the resource (301 Moved Permanently).
 */
public class MovedPermanentlyException extends FoundException {
    private static final long serialVersionUID = 1L;

    public MovedPermanentlyException(final String location) {
        // No cause; the Location header comes from FoundException.
        super(301, location, null);
    }
}
