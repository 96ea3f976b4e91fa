package oracle.dbtools.http.errors;

/**
 * The feature that serves the request is disabled by configuration (503).
 */
public class DisabledException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * No cause or reasons; the response carries only the status.
     */
    public DisabledException() {
        super(503, SERVER_ERROR);
    }
}
