package oracle.dbtools.extension.apex.exceptions;

/**
 * The export options do not describe a valid export.
 */
public class InvalidApexExportException extends Exception {
    /**
     * Fixed, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public InvalidApexExportException(String message) {
        super(message);
    }
}
