/*
 * Builds the JDBC thin URL the installer connects with from a pool's settings.
 * getConnectionFactoryType picks the form from db.connectionType, and getDBUrl reads the matching
 * keys, from connection when it is given and otherwise from the pool.
 */
package oracle.dbtools.installer.conn;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;

/**
 * The JDBC URL of a pool's database, from its connection settings: db.connectionType basic
 * (db.hostname, db.port, db.servicename or db.sid), tns (db.tnsAliasName) or customurl
 * (db.customURL).
 */
public final class UserConnect {
    private UserConnect() {
    }

    public static String getDBUrl(final SecureConfiguration pool, final SecureConfiguration connection)
        throws InstallerException {
        final SecureConfiguration c = connection == null ? pool : connection;
        switch (getConnectionFactoryType(pool, connection)) {
        case CUSTOM_URL:
            return c.get("db.customURL");
        case TNS:
            return "jdbc:oracle:thin:@" + c.get("db.tnsAliasName");
        default:
            // Host and port default to localhost and 1521; for example db.hostname dbhost with
            // db.servicename orclpdb gives jdbc:oracle:thin:@//dbhost:1521/orclpdb.
            final String host = c.get("db.hostname", "localhost");
            final String port = c.get("db.port", "1521");
            final String service = c.get("db.servicename");
            if (service != null && !service.isBlank()) {
                return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + service;
            }
            // The SID form is used only when no service name is set; db.sid ORCL with no host or
            // port gives jdbc:oracle:thin:@localhost:1521:ORCL.
            final String sid = c.get("db.sid");
            if (sid == null || sid.isBlank()) {
                throw new InstallerException("Pool connection needs db.servicename or db.sid");
            }
            return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
        }
    }

    public static ConnectionFactoryType getConnectionFactoryType(final SecureConfiguration pool,
            final SecureConfiguration connection) throws InstallerException {
        final SecureConfiguration c = connection == null ? pool : connection;
        // A missing type means basic, and the match ignores case, so BASIC or CustomURL also
        // select a type.
        final String type = c.get("db.connectionType", "basic");
        for (final ConnectionFactoryType t : ConnectionFactoryType.values()) {
            if (t.moniker().equalsIgnoreCase(type)) {
                return t;
            }
        }
        throw new InstallerException("Unsupported db.connectionType " + type);
    }
}
