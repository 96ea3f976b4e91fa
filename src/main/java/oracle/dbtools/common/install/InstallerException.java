package oracle.dbtools.common.install;

/**
 * An install or uninstall cannot go on; the message tells the user why.
 */
public class InstallerException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so each caller of an install step must handle or declare it.
     */
    public InstallerException(final String message) {
        super(message);
    }

    public InstallerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
