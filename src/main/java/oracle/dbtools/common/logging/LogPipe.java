/*
 * Forwards each log call to the injected LogSink, which writes it to the oracle.dbtools logger
 * prefixed with the current thread's request context values.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} that passes its messages to the {@link LogSink}.
 */
@Provides(LogPipe.class)
@ApplicationScoped
public class LogPipe implements Log {

    private final LogSink sink;

    @Inject
    public LogPipe(final LogSink sink) {
        this.sink = sink;
    }

    @Override
    public void log(final Level level, final String message, final Throwable error) {
        // The sink checks the level itself, so callers need not call isLoggable first.
        sink.write(level, message, error);
    }

    @Override
    public boolean isLoggable(final Level level) {
        return sink.isLoggable(level);
    }
}
