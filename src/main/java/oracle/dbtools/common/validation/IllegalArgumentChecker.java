package oracle.dbtools.common.validation;

import java.util.Collection;
import java.util.Map;

/**
 * Checks of method arguments that throw {@link IllegalArgumentException}.
 */
public final class IllegalArgumentChecker {

    private IllegalArgumentChecker() {
    }

    /**
     * @param arguments the arguments
     * @throws IllegalArgumentException when one of them is null
     */
    public static void ifNullThrowIAE(final Object... arguments) {
        // A single null passed without a cast arrives as a null array rather than an array holding
        // null.
        if (arguments == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        for (int i = 0; i < arguments.length; ++i) {
            if (arguments[i] == null) {
                // The position in the message counts from 1.
                throw new IllegalArgumentException("Argument " + (i + 1) + " is null");
            }
        }
    }

    /**
     * @param arguments the arguments
     * @throws IllegalArgumentException when one of them is null, or an empty text, collection,
     *                                  map or array
     */
    public static void ifNullOrEmptyThrowIAE(final Object... arguments) {
        // Nulls are rejected first, so the emptiness tests below see only non-null values.
        ifNullThrowIAE(arguments);
        for (int i = 0; i < arguments.length; ++i) {
            final Object argument = arguments[i];
            final boolean empty = argument instanceof CharSequence && ((CharSequence) argument).length() == 0
                    || argument instanceof Collection && ((Collection<?>) argument).isEmpty()
                    || argument instanceof Map && ((Map<?, ?>) argument).isEmpty()
                    || argument instanceof Object[] && ((Object[]) argument).length == 0;
            if (empty) {
                throw new IllegalArgumentException("Argument " + (i + 1) + " is empty");
            }
        }
    }

    /**
     * @param value the argument
     * @param min   the least value allowed
     * @param max   the greatest value allowed
     * @throws IllegalArgumentException when the value lies outside {@code [min, max]}
     */
    public static void ifOutsideBoundsThrowIAE(final long value, final long min, final long max) {
        // Both bounds are inclusive; when min > max, every value is rejected.
        if (value < min || value > max) {
            throw new IllegalArgumentException("Argument " + value + " is outside [" + min + ", " + max + "]");
        }
    }
}
