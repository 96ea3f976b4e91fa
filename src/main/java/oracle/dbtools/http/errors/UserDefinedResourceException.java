package oracle.dbtools.http.errors;

/**
 * A user defined resource failed while it ran, e.g. its SQL raised an error (555).
 */
public class UserDefinedResourceException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public UserDefinedResourceException(final Reason... reasons) {
        // Because 555 is at least 500, it is classed as a server error.
        super(555, SERVER_ERROR, reasons);
    }

    public UserDefinedResourceException(final Throwable cause, final Reason... reasons) {
        super(555, SERVER_ERROR, cause, reasons);
    }
}
