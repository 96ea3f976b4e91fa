package oracle.dbtools.common.jdbc.ora.emulator;

import java.util.regex.Pattern;

/**
 * Recognises the URLs of the database that emulates Oracle for development and tests:
 * {@code jdbc:oracle:thin:@//emulator[:port]/<service>}.
 */
public final class OracleEmulatorUrl {
    /**
     * The match ignores case and must cover the whole URL. The port is optional digits, and the
     * service is a single segment with no slash or whitespace, so @//emulator/a/b does not match.
     */
    private static final Pattern EMULATOR = Pattern.compile("(?i)^jdbc:oracle:thin:@//" + OracleEmulator.HOST + "(:\\d+)?/[^/\\s]+$");

    private OracleEmulatorUrl() {
    }

    /**
     * Whether a URL is an emulator URL
     * @param url the URL
     * @return true when it is
     */
    public static boolean isValid(final String url) {
        // Surrounding whitespace is ignored. Null gives false instead of throwing.
        return url != null && EMULATOR.matcher(url.trim()).matches();
    }
}
