package oracle.dbtools.common.functions;

/**
 * Holds the cause of a failure, unwrapped from the exceptions that carried it across threads.
 */
public final class ExceptionHolder {

    private final Throwable cause;

    /**
     * Only Exceptions.from makes a holder, so the cause has already had its wrappers removed.
     */
    ExceptionHolder(final Throwable cause) {
        this.cause = cause;
    }

    /**
     * @param type a type of exception
     * @return true when the cause is of that type
     */
    public boolean holds(final Class<? extends Throwable> type) {
        // False when the cause is null, whatever the type.
        return type.isInstance(cause);
    }

    /**
     * @param type the type of the cause, as checked by {@link #holds(Class)}
     * @return the cause
     */
    public <T extends Throwable> T as(final Class<T> type) {
        // Throws ClassCastException when the cause is not of the type, so check holds first.
        return type.cast(cause);
    }

    /**
     * @return the cause
     */
    public Throwable cause() {
        return cause;
    }
}
