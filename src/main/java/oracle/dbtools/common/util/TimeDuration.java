package oracle.dbtools.common.util;

/**
 * Parses durations; the durations are {@link oracle.dbtools.plugin.api.conf.TimeDuration}s, as
 * the configuration settings hold them.
 */
public final class TimeDuration {

    private TimeDuration() {
    }

    /**
     * @param text a duration, e.g. {@code 60s}
     * @return the duration
     * @throws IllegalArgumentException when the text is not a duration
     */
    public static oracle.dbtools.plugin.api.conf.TimeDuration parse(final String text) {
        // This delegates to the configuration API's own parser, so both accept exactly the same
        // text.
        return oracle.dbtools.plugin.api.conf.TimeDuration.parse(text);
    }
}
