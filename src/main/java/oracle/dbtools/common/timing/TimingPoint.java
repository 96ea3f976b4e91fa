package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * A named step whose duration is measured, and the level at which the duration is logged.
 */
public class TimingPoint {

    /** The level of the timings of whole requests */
    public static final Level COARSE_TIMING = Level.FINE;

    /** The level of the timings of the steps within a request */
    public static final Level FINE_TIMING = Level.FINER;

    /**
     * Durations are logged at this level, so a log threshold above it hides them.
     */
    private final Level level;
    private final String name;

    /**
     * @param level the level at which durations are logged
     * @param name  the name of the step
     */
    public TimingPoint(final Level level, final String name) {
        this.level = level;
        this.name = name;
    }

    /**
     * @return the level at which durations are logged
     */
    public Level level() {
        return level;
    }

    /**
     * @return the name of the step
     */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        // Only the name, so a point reads as its step in log messages.
        return name;
    }
}
