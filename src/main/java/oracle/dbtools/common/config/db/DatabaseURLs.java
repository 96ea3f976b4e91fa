package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The JDBC URL of a pool's database, from its connection settings: {@code db.connectionType} basic
 * ({@code db.hostname}, {@code db.port}, {@code db.servicename} or {@code db.sid}), customurl
 * ({@code db.customURL}), or tns and databaseToolsConnection, whose URL is resolved later from the
 * network service alias or the OCI connection.
 */
@Provides
public class DatabaseURLs {
    private static final String THIN = "jdbc:oracle:thin:@";
    private static final String DEFAULT_HOST = "localhost";
    private static final String DEFAULT_PORT = "1521";

    /**
     * The JDBC URL of a pool
     * @param conf the pool's configuration
     * @return the URL, null when it is resolved from a network service alias or an OCI connection
     * @throws SQLException if the settings name no database
     */
    public String getURL(final SecureConfiguration conf) throws SQLException {
        final String type = connectionType(conf);
        // A configured type is matched as written, with no case folding; an unmatched value ends
        // in the default branch.
        switch (type) {
        case DatabaseConstants.CONN_TYPE_CUSTOMURL:
            final String url = conf.get(DatabaseConstants.DB_CUSTOMURL);
            if (url == null) {
                throw new SQLException("The setting: " + DatabaseConstants.DB_CUSTOMURL + " is not configured");
            }
            return url;
        case DatabaseConstants.CONN_TYPE_TNS:
        case DatabaseConstants.OCI_DBTOOLS_CONN:
            // Null tells the caller that the URL is resolved later from the alias or the
            // connection.
            return null;
        case DatabaseConstants.CONN_TYPE_BASIC:
            return basic(conf);
        default:
            throw new SQLException("Unknown " + DatabaseConstants.DB_CONNECTION_TYPE + ": " + type);
        }
    }

    /**
     * The connection type, told from the settings present when it is not configured
     */
    private static String connectionType(final SecureConfiguration conf) {
        // An explicit connection type always wins over whichever settings are present.
        final String type = conf.get(DatabaseConstants.DB_CONNECTION_TYPE);
        if (type != null) {
            return type;
        }
        // When inferring the type, a custom URL wins over network alias and wallet settings; with
        // none of them the type is basic.
        if (conf.get(DatabaseConstants.DB_CUSTOMURL) != null) {
            return DatabaseConstants.CONN_TYPE_CUSTOMURL;
        }
        if (conf.get(DatabaseConstants.DB_TNSALIASNAME) != null || conf.get(DatabaseConstants.DB_WALLET_ZIP) != null
                || conf.get(DatabaseConstants.DB_WALLET_ZIP_PATH) != null) {
            return DatabaseConstants.CONN_TYPE_TNS;
        }
        return DatabaseConstants.CONN_TYPE_BASIC;
    }

    private static String basic(final SecureConfiguration conf) throws SQLException {
        // Host and port default to localhost and 1521; the service name or SID has no default.
        final String host = conf.get(DatabaseConstants.DB_HOST, DEFAULT_HOST);
        final String port = conf.get(DatabaseConstants.DB_PORT, DEFAULT_PORT);
        final String service = conf.get(DatabaseConstants.DB_SERVICENAME);
        if (service != null) {
            // Example: host db1, port 1521, service orcl gives jdbc:oracle:thin:@//db1:1521/orcl.
            return THIN + "//" + host + ":" + port + "/" + service;
        }
        // The SID is used only when no service name is set.
        final String sid = conf.get(DatabaseConstants.DB_SID);
        if (sid != null) {
            // Example: host db1, port 1521, SID orcl gives jdbc:oracle:thin:@db1:1521:orcl.
            return THIN + host + ":" + port + ":" + sid;
        }
        throw new SQLException("Neither " + DatabaseConstants.DB_SERVICENAME + " nor " + DatabaseConstants.DB_SID + " is configured");
    }
}
