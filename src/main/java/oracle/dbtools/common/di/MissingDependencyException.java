package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;

/**
 * Thrown when a service that is acquired is not available.
 */
public class MissingDependencyException extends TypeDependencyNotAvailableException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param message what is missing
     * @param cause the cause
     */
    public MissingDependencyException(String message, Throwable cause) {
        // Message and cause are passed to the superclass unchanged.
        super(message, cause);
    }
}
