package oracle.dbtools.common;

/**
 * Wraps a checked exception that the caller cannot recover from, so it can be thrown where only
 * unchecked exceptions may pass.
 */
public class UnrecoverableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private UnrecoverableException(final Throwable cause) {
        // The cause's message is copied so logs show it without unwrapping; a null cause gives a
        // null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Wrap the given exception, unless it is already unchecked, in which case it is returned as
     * is.
     *
     * @param t the cause
     * @return an unchecked exception to throw
     */
    public static RuntimeException unrecoverable(final Throwable t) {
        // Unchecked exceptions pass through unwrapped, so callers can always write "throw
        // unrecoverable(e)" without double wrapping; null is wrapped.
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new UnrecoverableException(t);
    }
}
