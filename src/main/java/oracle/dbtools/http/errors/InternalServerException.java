/*
 * Reports a 500 server error. The four constructors differ only in whether a cause and reasons are
 * passed on, and the SERVER_ERROR kind sets this error apart from user errors such as 404.
 */
package oracle.dbtools.http.errors;

/**
 * The server failed to handle the request (500).
 */
public class InternalServerException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public InternalServerException() {
        super(500, SERVER_ERROR);
    }

    public InternalServerException(final Reason... reasons) {
        super(500, SERVER_ERROR, reasons);
    }

    public InternalServerException(final Throwable cause) {
        super(500, SERVER_ERROR, cause);
    }

    public InternalServerException(final Throwable cause, final Reason... reasons) {
        super(500, SERVER_ERROR, cause, reasons);
    }
}
