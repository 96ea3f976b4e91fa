package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Where the server's log messages end up: the {@link java.util.logging} logger
 * {@code oracle.dbtools}. Each message starts with the values of the thread's
 * {@link RequestLogContext}.
 */
@Provides
@ApplicationScoped
public class LogSink {

    /**
     * There is one logger for the whole server; its configured level and handlers decide what is
     * written.
     */
    private final Logger logger = Logger.getLogger("oracle.dbtools");

    /**
     * @param level   the level of the message
     * @param message the message
     * @param error   the error that goes with the message, or null
     */
    public void write(final Level level, final String message, final Throwable error) {
        // The check comes first, so the context prefix is built only for messages that will be
        // written.
        if (logger.isLoggable(level)) {
            logger.log(level, RequestLogContext.describe() + message, error);
        }
    }

    /**
     * @param level a level
     * @return true when messages of that level are written
     */
    public boolean isLoggable(final Level level) {
        return logger.isLoggable(level);
    }
}
