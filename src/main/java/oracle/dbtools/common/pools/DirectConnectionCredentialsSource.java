package oracle.dbtools.common.pools;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * Where the credentials of a pool's connections come from.
 */
public enum DirectConnectionCredentialsSource {
    /**
     * The pool's own settings ({@code db.username} and {@code db.password})
     */
    POOL,
    /**
     * The credentials of each request ({@code jdbc.auth.enabled})
     */
    REQUEST,
    /**
     * Neither: the connection details come from elsewhere, such as an OCI Database Tools connection
     */
    NONE;

    /**
     * Where a pool's connections get their credentials
     * @param conf the pool's configuration
     * @return the source
     */
    public static DirectConnectionCredentialsSource from(final SecureConfiguration conf) {
        // The conf must not be null. Request credentials win even when db.username is also set. A
        // missing setting reads as false.
        if (PrimitiveTypes.valueOf(conf.get(DatabaseConstants.JDBC_AUTHENTICATION_ENABLED, "false"), Boolean.class)) {
            return REQUEST;
        }
        // Only the user name is looked at: a user name without a password still counts as POOL.
        if (conf.get(DatabaseConstants.DB_USERNAME) != null) {
            return POOL;
        }
        return NONE;
    }
}
