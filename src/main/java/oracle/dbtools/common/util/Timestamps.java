package oracle.dbtools.common.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Write points in time as ISO 8601 text in UTC, e.g. {@code 2024-05-01T10:15:30.123Z}.
 */
public final class Timestamps {

    private Timestamps() {
    }

    /**
     * @param millis milliseconds since the epoch
     * @return the point in time as ISO 8601 text in UTC
     */
    public static String toString(final long millis) {
        // ISO_INSTANT prints only the fraction digits needed: millis 0 gives 1970-01-01T00:00:00Z,
        // and 1500 gives 1970-01-01T00:00:01.500Z.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis));
    }

    /**
     * @param date a point in time (a {@link java.sql.Timestamp} keeps its nanoseconds), may be null
     * @return the point in time as ISO 8601 text in UTC, or null
     */
    public static String toString(final Date date) {
        if (date == null) {
            return null;
        }
        // getTime on a java.sql.Timestamp holds milliseconds only; toInstant keeps its
        // nanoseconds, so up to 9 fraction digits are printed.
        final Instant instant = date instanceof java.sql.Timestamp ? ((java.sql.Timestamp) date).toInstant()
                : Instant.ofEpochMilli(date.getTime());
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }
}
