/*
 * Copies a pool's connection settings out of its full configuration, in the fixed order of KEYS,
 * so the installer can form a JDBC URL from them alone.
 */
package oracle.dbtools.installer.cli.install;

import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;

/**
 * The connection details of a pool, as the installer connects with them.
 */
public final class InteractiveConnectionDetails {
    private static final List<String> KEYS = List.of("db.connectionType", "db.hostname", "db.port", "db.servicename",
        "db.sid", "db.tnsAliasName", "db.tnsDirectory", "db.customURL", "db.username");

    private InteractiveConnectionDetails() {
    }

    /**
     * @param pool the pool's configuration
     * @return its connection settings
     * @throws InstallerException when it has none
     */
    public static SecureConfiguration getConnectionInfo(final SecureConfiguration pool) throws InstallerException {
        final ConfigurationMap.Builder details = ConfigurationMap.builder();
        boolean any = false;
        for (final String key : KEYS) {
            final String value = pool.get(key);
            // db.username alone does not count: a pool that has only a user name is refused, since
            // it names no database to reach.
            if (value != null && !"db.username".equals(key)) {
                any = true;
            }
            // Absent keys are left out rather than added as null, so a reader's default (such as
            // localhost for db.hostname) still applies.
            if (value != null) {
                details.add(key, value);
            }
        }
        if (!any) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_CONNECTION"));
        }
        return details.build();
    }
}
