package oracle.dbtools.auth;

/**
 * Base class of authenticators.
 */
public abstract class AuthenticatorBase {

    /**
     * Wraps a failure of the callback handler, which an authenticator cannot recover from, in an
     * unchecked exception.
     * @param e the failure. Required.
     * @return the exception to throw.
     */
    protected RuntimeException wrap(final Exception e) {
        // Unchecked failures are rethrown as they are, so they are not wrapped twice.
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        // Checked failures keep their message and cause.
        return new IllegalStateException(e.getMessage(), e);
    }
}
