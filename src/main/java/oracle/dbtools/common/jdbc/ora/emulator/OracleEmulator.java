package oracle.dbtools.common.jdbc.ora.emulator;

/**
 * The database that emulates Oracle for development and tests; each service is a database of its own.
 */
public final class OracleEmulator {
    /**
     * Package-private so that the URL pattern in OracleEmulatorUrl is built from the same host
     * name.
     */
    static final String HOST = "emulator";

    private OracleEmulator() {
    }

    /**
     * The URL of a service of the emulator
     * @param service the service
     * @return the URL
     */
    public static String url(final String service) {
        // E.g. service x gives jdbc:oracle:thin:@//emulator/x, a URL with no port.
        return "jdbc:oracle:thin:@//" + HOST + "/" + service;
    }
}
