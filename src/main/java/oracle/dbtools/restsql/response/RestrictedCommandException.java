package oracle.dbtools.restsql.response;

/**
 * A command of a script that the service's restricted script runner does not run.
 */
public class RestrictedCommandException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Holds only a message; no cause is kept with the refused command.
     */
    public RestrictedCommandException(final String message) {
        super(message);
    }
}
