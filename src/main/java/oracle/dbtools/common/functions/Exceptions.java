package oracle.dbtools.common.functions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Utilities over exceptions.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * @param e an exception
     * @return the cause of the exception, with the wrappers that carry failures across threads and
     *         reflective calls ({@link CompletionException}, {@link ExecutionException},
     *         {@link InvocationTargetException}, {@link UndeclaredThrowableException}) removed
     */
    public static ExceptionHolder from(final Throwable e) {
        Throwable cause = e;
        // Unwraps nested wrappers, e.g. a CompletionException around an ExecutionException around
        // an SQLException gives the SQLException. A wrapper with no cause, or whose cause is
        // itself, is kept and held, so the loop ends and the cause is not null for a non-null
        // input.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException
                || cause instanceof InvocationTargetException || cause instanceof UndeclaredThrowableException)
                && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return new ExceptionHolder(cause);
    }
}
