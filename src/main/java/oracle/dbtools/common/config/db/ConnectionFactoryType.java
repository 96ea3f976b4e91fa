package oracle.dbtools.common.config.db;

import java.util.Locale;

import oracle.dbtools.common.SecureConfiguration;

/**
 * How the connections of a pool are made.
 */
public enum ConnectionFactoryType {
    /**
     * The thin Oracle driver, to the database the pool's settings name
     */
    ORACLE(true),
    /**
     * The thin Oracle driver, to the database an OCI Database Tools connection describes
     */
    OCI(true),
    /**
     * Another JDBC driver, to the database of {@code db.customURL}; nothing more is known of it
     */
    JDBC(false);

    private static final String ORACLE_URL = "jdbc:oracle:";

    /**
     * False only for JDBC, where no test connection is made because nothing is known of the
     * driver.
     */
    private final boolean validate;

    ConnectionFactoryType(final boolean validate) {
        this.validate = validate;
    }

    /**
     * The way a pool's connections are made
     * @param conf the pool's configuration
     * @return the type
     */
    public static ConnectionFactoryType connectionFactoryType(final SecureConfiguration conf) {
        // An OCI Database Tools connection type takes precedence over any custom URL.
        if (DatabaseConstants.OCI_DBTOOLS_CONN.equals(conf.get(DatabaseConstants.DB_CONNECTION_TYPE))) {
            return OCI;
        }
        final String customURL = conf.get(DatabaseConstants.DB_CUSTOMURL);
        // Only a custom URL connection whose URL does not start with jdbc:oracle: (compared
        // without case) is JDBC. A custom Oracle URL, or a custom type with no URL, stays ORACLE.
        if (DatabaseConstants.CONN_TYPE_CUSTOMURL.equals(conf.get(DatabaseConstants.DB_CONNECTION_TYPE)) && customURL != null
                && !customURL.toLowerCase(Locale.ROOT).startsWith(ORACLE_URL)) {
            return JDBC;
        }
        return ORACLE;
    }

    /**
     * Whether a test connection is made to describe and check the database
     * @return true for Oracle databases
     */
    public boolean validate() {
        return validate;
    }
}
