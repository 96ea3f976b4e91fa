package oracle.dbtools.extension.apex.api;

/**
 * APEX export failure raised by the Java API.
 */
public class ApexExportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of the export API must handle or declare every export failure.
     */
    public ApexExportException(String message) {
        super( message );
    }

    public ApexExportException(String message, Throwable cause) {
        super( message, cause );
    }

}
