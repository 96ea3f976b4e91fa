package oracle.dbtools.plugin.api.types;

/**
 * Thrown when a service cannot be provided because it, or one of its dependencies, is not available.
 */
public class TypeDependencyNotAvailableException extends RuntimeException {
    /**
     * Unchecked, so it passes out of TypeProvider.get() and constructor resolution without being
     * declared.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param message what is not available
     */
    public TypeDependencyNotAvailableException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param message what is not available
     * @param cause the cause
     */
    public TypeDependencyNotAvailableException(String message, Throwable cause) {
        // Keeps the cause, such as the checked exception a constructor threw.
        super(message, cause);
    }
}
