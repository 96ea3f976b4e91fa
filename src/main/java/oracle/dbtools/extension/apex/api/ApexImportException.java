package oracle.dbtools.extension.apex.api;

/**
 * APEX import failure raised by the Java API.
 */
public class ApexImportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of the import API must handle or declare every import failure.
     */
    public ApexImportException(String message) {
        super( message );
    }

    public ApexImportException(String message, Throwable cause) {
        super( message, cause );
    }

}
