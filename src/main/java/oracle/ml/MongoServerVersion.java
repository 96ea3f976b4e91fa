package oracle.ml;

import java.util.regex.Pattern;

/**
 * The MongoDB server version the listener reports to clients (buildInfo, hello, explain).
 */
public final class MongoServerVersion {

    /**
     * A version is major.minor.patch, each a decimal number, for example "7.0.22".
     */
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");

    private final String version;

    /**
     * The string is stored as given, without checking it against VERSION.
     */
    public MongoServerVersion(String version) {
        this.version = version;
    }

    /**
     * null is invalid, and the whole string must match, so "7.0" and "7.0.22-rc1" both fail.
     */
    public static boolean isValidVersion(String version) {
        return version != null && VERSION.matcher(version).matches();
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
