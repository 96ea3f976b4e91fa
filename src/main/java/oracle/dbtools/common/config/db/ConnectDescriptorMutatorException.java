package oracle.dbtools.common.config.db;

/**
 * A connect descriptor could not be changed as asked.
 */
public class ConnectDescriptorMutatorException extends Exception {
    /**
     * Fixed serial version; the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public ConnectDescriptorMutatorException(final String message) {
        super(message);
    }
}
