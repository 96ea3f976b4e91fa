package oracle.dbtools.restsql.util;

import oracle.dbtools.common.version.Version;

/**
 * The version of the server, for the messages of the REST enabled SQL service.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    public static Version getVersion() {
        // Every call returns the same shared Version.INSTANCE.
        return Version.INSTANCE;
    }
}
