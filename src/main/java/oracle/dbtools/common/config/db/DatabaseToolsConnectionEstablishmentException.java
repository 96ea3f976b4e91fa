package oracle.dbtools.common.config.db;

/**
 * The connection details of an OCI Database Tools connection could not be obtained.
 */
public class DatabaseToolsConnectionEstablishmentException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller obtaining Database Tools connection details must handle or declare
     * it.
     */
    public DatabaseToolsConnectionEstablishmentException(final String message) {
        super(message);
    }

    public DatabaseToolsConnectionEstablishmentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
