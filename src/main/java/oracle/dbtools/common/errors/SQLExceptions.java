package oracle.dbtools.common.errors;

import java.sql.SQLException;

/**
 * Utilities over {@link SQLException}s.
 */
public final class SQLExceptions {

    /** How deep a chain of causes is followed, so a cycle cannot loop forever */
    private static final int MAX_DEPTH = 64;

    private SQLExceptions() {
    }

    /**
     * @param e an exception
     * @return the vendor error code of the exception, or else of the first exception in its
     *         chain of causes (and next exceptions) that has one; 0 when none has
     */
    public static int getErrorCode(final SQLException e) {
        int depth = 0;
        // Follows causes first, and next exceptions only when there is no cause. After 64 steps it
        // gives up and returns 0, which here always means "no code".
        for (Throwable t = e; t != null && depth < MAX_DEPTH; t = next(t), ++depth) {
            if (t instanceof SQLException && ((SQLException) t).getErrorCode() != 0) {
                return ((SQLException) t).getErrorCode();
            }
        }
        return 0;
    }

    /**
     * @param t an exception
     * @return the deepest {@link SQLException} in the chain of causes of {@code t}, or {@code t}
     *         itself when the chain holds none
     */
    public static Throwable getSQLExceptionRootCause(final Throwable t) {
        Throwable root = null;
        int depth = 0;
        // An exception that is its own cause ends the chain. The last SQLException seen, within 64
        // steps, is the deepest.
        for (Throwable c = t; c != null && depth < MAX_DEPTH; c = c.getCause() == c ? null : c.getCause(), ++depth) {
            if (c instanceof SQLException) {
                root = c;
            }
        }
        return root == null ? t : root;
    }

    private static Throwable next(final Throwable t) {
        // The cause is preferred. A next exception is followed only for an SQLException with no
        // distinct cause.
        if (t.getCause() != null && t.getCause() != t) {
            return t.getCause();
        }
        if (t instanceof SQLException) {
            return ((SQLException) t).getNextException();
        }
        return null;
    }
}
