package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.logging.Level;

import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log of a command line run, injected as {@code @Named("commandlinelog") Log}: messages at
 * info level go to standard output, warnings and errors to standard error, finer levels are dropped.
 */
@Provides
@Named(CommandLineLog.NAME)
public class CommandLineLog implements Log {
    public static final String NAME = "commandlinelog";

    private final SystemState system;

    @Inject
    public CommandLineLog(final SystemState system) {
        this.system = system;
    }

    @Override
    public void log(final Level level, final String message, final Throwable error) {
        if (!isLoggable(level)) {
            return;
        }
        // The message alone when the error's text repeats it; levels above INFO (WARNING, SEVERE)
        // go to err, INFO to out.
        final String text = error == null || String.valueOf(error).equals(message) ? message
                : message + ": " + error.getMessage();
        (level.intValue() > Level.INFO.intValue() ? system.err() : system.out()).println(text);
    }

    @Override
    public boolean isLoggable(final Level level) {
        // INFO and above only; CONFIG, FINE, FINER and FINEST are dropped.
        return level.intValue() >= Level.INFO.intValue();
    }
}
