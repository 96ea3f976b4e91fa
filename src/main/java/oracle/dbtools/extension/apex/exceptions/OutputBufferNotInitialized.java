package oracle.dbtools.extension.apex.exceptions;

/**
 * The command context has no output to write to.
 */
public class OutputBufferNotInitialized extends Exception {
    /**
     * Fixed, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public OutputBufferNotInitialized(String message) {
        super(message);
    }
}
