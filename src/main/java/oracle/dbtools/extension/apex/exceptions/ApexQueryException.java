package oracle.dbtools.extension.apex.exceptions;

/**
 * A query of the APEX dictionary or API failed, or found nothing where it needed a row.
 */
public class ApexQueryException extends Exception {
    /**
     * Fixed, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public ApexQueryException(String message) {
        // The message is all that is kept; there is no cause.
        super(message);
    }
}
