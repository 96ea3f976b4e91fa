package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

/**
 * The log of the server. Messages below the configured level are dropped.
 */
public interface Log {
    /** The fine level */
    Level FINE = Level.FINE;
    /** The finer level */
    Level FINER = Level.FINER;
    /** The finest level */
    Level FINEST = Level.FINEST;
    /** The info level */
    Level INFO = Level.INFO;
    /** The warning level */
    Level WARNING = Level.WARNING;
    /** The severe level */
    Level SEVERE = Level.SEVERE;

    /**
     * Log a message at a level
     * @param level the level
     * @param message the message
     * @param error the error, or null
     */
    void log(Level level, String message, Throwable error);

    /**
     * Whether messages at a level are logged
     * @param level the level
     * @return true if they are logged
     */
    boolean isLoggable(Level level);

    /** @param message the message to log at {@link #SEVERE} */
    default void severe(String message) { log(SEVERE, message, null); }

    /** @param error the error to log at {@link #SEVERE} */
    default void severe(Throwable error) { log(SEVERE, String.valueOf(error), error); }

    /** @param message the message to log at {@link #WARNING} */
    default void warning(String message) { log(WARNING, message, null); }

    /** @param error the error to log at {@link #WARNING} */
    default void warning(Throwable error) { log(WARNING, String.valueOf(error), error); }

    /** @param message the message to log at {@link #INFO} */
    default void info(String message) { log(INFO, message, null); }

    /** @param error the error to log at {@link #INFO} */
    default void info(Throwable error) { log(INFO, String.valueOf(error), error); }

    /** @param message the message to log at {@link #FINE} */
    default void fine(String message) { log(FINE, message, null); }

    /** @param error the error to log at {@link #FINE} */
    default void fine(Throwable error) { log(FINE, String.valueOf(error), error); }

    /** @param message the message to log at {@link #FINER} */
    default void finer(String message) { log(FINER, message, null); }

    /** @param error the error to log at {@link #FINER} */
    default void finer(Throwable error) { log(FINER, String.valueOf(error), error); }

    /** @param message the message to log at {@link #FINEST} */
    default void finest(String message) { log(FINEST, message, null); }

    /** @param error the error to log at {@link #FINEST} */
    default void finest(Throwable error) { log(FINEST, String.valueOf(error), error); }
}
