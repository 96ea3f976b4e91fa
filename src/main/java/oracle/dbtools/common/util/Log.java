package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link oracle.dbtools.plugin.api.logging.Log} for code that is not injected: it writes to the
 * {@link java.util.logging} logger named after a class.
 */
public interface Log extends oracle.dbtools.plugin.api.logging.Log {

    /**
     * @param type the class whose name names the logger
     * @return the log of that class
     */
    static Log get(final Class<?> type) {
        // The logger is looked up once here and reused by every call on the returned log.
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void log(final Level level, final String message, final Throwable error) {
                logger.log(level, message, error);
            }

            // Lets callers skip building a costly message when the level is off for this logger.
            @Override
            public boolean isLoggable(final Level level) {
                return logger.isLoggable(level);
            }
        };
    }
}
