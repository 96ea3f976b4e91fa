package oracle.dbtools.plugin.api.conf;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A duration as configured: a number followed by a unit, {@code ms}, {@code s}, {@code m},
 * {@code h} or {@code d} (a number alone is seconds). A zero or negative duration, or the word
 * {@code disabled}, is disabled.
 */
public class TimeDuration {
    /**
     * A single shared instance is used for every disabled parse result.
     */
    private static final TimeDuration DISABLED = new TimeDuration(0L, TimeUnit.SECONDS);

    private final long duration;
    private final TimeUnit unit;

    /**
     * Constructor
     * @param duration the amount
     * @param unit the unit
     */
    public TimeDuration(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = Objects.requireNonNull(unit);
    }

    /**
     * The disabled duration
     * @return the disabled duration
     */
    public static TimeDuration disabled() {
        return DISABLED;
    }

    /**
     * Parse a duration
     * @param text the text, e.g. {@code 10s}, {@code 5m}, {@code 900}
     * @return the duration
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static TimeDuration parse(String text) {
        // Trimming and lower-casing let " 10S " parse as 10 seconds. A null text throws
        // NullPointerException.
        String value = Objects.requireNonNull(text).trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || "disabled".equals(value)) {
            return DISABLED;
        }
        int end = value.length();
        // All trailing letters form the suffix. So "10sec" gives the suffix "sec" and is rejected,
        // and "10 ms" gives the suffix "ms" with the number "10".
        while (end > 0 && Character.isLetter(value.charAt(end - 1))) {
            --end;
        }
        String suffix = value.substring(end).trim();
        TimeUnit unit;
        switch (suffix) {
        case "ms":
            unit = TimeUnit.MILLISECONDS;
            break;
        case "":
        case "s":
            unit = TimeUnit.SECONDS;
            break;
        case "m":
            unit = TimeUnit.MINUTES;
            break;
        case "h":
            unit = TimeUnit.HOURS;
            break;
        case "d":
            unit = TimeUnit.DAYS;
            break;
        default:
            throw new IllegalArgumentException("Not a duration: " + text);
        }
        try {
            // An empty or decimal number, as in "ms" or "1.5h", fails here. A negative number such
            // as "-5s" parses and yields a disabled duration.
            return new TimeDuration(Long.parseLong(value.substring(0, end).trim()), unit);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a duration: " + text, e);
        }
    }

    /** @return the amount */
    public long duration() { return duration; }

    /** @return the unit */
    public TimeUnit unit() { return unit; }

    /** @return whether the duration is positive */
    public boolean enabled() { return duration > 0; }

    /**
     * The duration in another unit
     * @param target the unit
     * @return the amount in that unit
     */
    public long convertTo(TimeUnit target) {
        return target.convert(duration, unit);
    }

    /** @return the duration in milliseconds */
    public long toMillis() {
        return unit.toMillis(duration);
    }

    /**
     * Whether this duration has passed between two instants
     * @param startMillis the start, in milliseconds
     * @param nowMillis the end, in milliseconds
     * @return true if more than this duration lies between them
     */
    public boolean exceeded(long startMillis, long nowMillis) {
        // The comparison is strict, so an elapsed time equal to the duration is not exceeded. A
        // disabled duration is 0 ms, so any positive elapsed time exceeds it.
        return nowMillis - startMillis > toMillis();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by milliseconds, so 60s equals 1m.
        return obj instanceof TimeDuration && toMillis() == ((TimeDuration) obj).toMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toMillis());
    }

    @Override
    public String toString() {
        if (!enabled()) {
            return "disabled";
        }
        // SECONDS, and any finer unit other than MILLISECONDS, print as whole seconds.
        switch (unit) {
        case MILLISECONDS: return duration + "ms";
        case MINUTES: return duration + "m";
        case HOURS: return duration + "h";
        case DAYS: return duration + "d";
        default: return convertTo(TimeUnit.SECONDS) + "s";
        }
    }
}
