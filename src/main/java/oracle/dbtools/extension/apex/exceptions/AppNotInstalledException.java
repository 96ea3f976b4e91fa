package oracle.dbtools.extension.apex.exceptions;

/**
 * The application to export is not installed in the database.
 */
public class AppNotInstalledException extends Exception {
    /**
     * Fixed, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public AppNotInstalledException(String message) {
        super(message);
    }
}
