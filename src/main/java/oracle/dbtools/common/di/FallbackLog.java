package oracle.dbtools.common.di;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} that writes to a {@link java.util.logging} logger, used where no log is injected.
 */
public final class FallbackLog implements Log {
    /**
     * The shared instance writes to the "oracle.dbtools" logger.
     */
    private static final FallbackLog INSTANCE = new FallbackLog(Logger.getLogger("oracle.dbtools"));

    private final Logger logger;

    private FallbackLog(Logger logger) {
        this.logger = logger;
    }

    /**
     * The fallback log
     * @return the log
     */
    public static Log log() {
        return INSTANCE;
    }

    /**
     * A log writing to a named logger
     * @param name the logger name
     * @return the log
     */
    public static Log log(String name) {
        // Each call makes a new wrapper. Level filtering and handlers are those of the named
        // java.util.logging logger.
        return new FallbackLog(Logger.getLogger(name));
    }

    @Override
    public void log(Level level, String message, Throwable error) {
        logger.log(level, message, error);
    }

    @Override
    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }
}
