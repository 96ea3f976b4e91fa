package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * Maps the failures of a pool to {@link ConnectionPoolException}s, telling what went wrong from
 * the database's error code; a failure with no database error code is one of the pool's
 * configuration.
 */
public final class ConnectionPoolExceptions {
    /**
     * The error of a pool whose configuration cannot give connections
     */
    static final ServiceUnavailableError CONFIGURATION_ERROR = ServiceUnavailableError.INVALID_CONFIGURATION;

    /**
     * The pool's error code for an exhausted pool. It is matched anywhere in the cause chain, not
     * only at the root.
     */
    private static final int UCP_ALL_CONNECTIONS_IN_USE = 45064;

    private ConnectionPoolExceptions() {
    }

    /**
     * A session could not be given the requested container or schema
     * @param id the pool
     * @param e the failure
     * @return the exception
     */
    public static ConnectionPoolException from(final DataSourceIdentifier id, final ConnectionLabelingException e) {
        // Only one level is unwrapped; with no cause, the labeling failure itself is inspected. A
        // cause that is not a SQLException maps to PROXY_FORBIDDEN.
        final Throwable cause = e.getCause() == null ? e : e.getCause();
        final ServiceUnavailableError error = cause instanceof SQLException ? error((SQLException) cause) : ServiceUnavailableError.PROXY_FORBIDDEN;
        // No configuration is at hand here, so conf() of the result is null.
        return new ConnectionPoolException(id, null, error, message(id, e), e);
    }

    /**
     * A connection could not be obtained
     * @param id the pool
     * @param conf the pool's configuration, may be null
     * @param e the failure
     * @return the exception, an {@link AllConnectionsInUseException} when the pool is exhausted
     */
    public static ConnectionPoolException from(final DataSourceIdentifier id, final SecureConfiguration conf, final Throwable e) {
        // Checked first and across the whole chain, because the SQL root cause of an exhausted
        // pool could otherwise map it to another error.
        if (isAllConnectionsInUse(e)) {
            return new AllConnectionsInUseException(id, conf, ServiceUnavailableError.MAX_SESSIONS_EXCEEDED, message(id, e), e);
        }
        final Throwable root = SQLExceptions.getSQLExceptionRootCause(e);
        // A chain with no SQLException in it gives SERVER_SQL_ERROR.
        final ServiceUnavailableError error = root instanceof SQLException ? error((SQLException) root) : ServiceUnavailableError.SERVER_SQL_ERROR;
        return new ConnectionPoolException(id, conf, error, message(id, e), e);
    }

    /**
     * The pool's configuration leaves the service to be filled in, so it cannot give connections itself
     * @param id the pool
     * @param conf the pool's configuration
     * @return the exception
     */
    public static ConfigurationIsTemplateException template(final DataSourceIdentifier id, final SecureConfiguration conf) {
        return new ConfigurationIsTemplateException(id, conf, ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE,
                "The pool configuration is a template, it needs a service name: " + id, null);
    }

    /**
     * The pool's configuration cannot give connections
     * @param id the pool
     * @param conf the pool's configuration
     * @param e the failure
     * @return the exception
     */
    public static ConnectionPoolConfigurationException configuration(final DataSourceIdentifier id, final SecureConfiguration conf,
            final Throwable e) {
        return new ConnectionPoolConfigurationException(id, conf, CONFIGURATION_ERROR, message(id, e), e);
    }

    private static boolean isAllConnectionsInUse(final Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UniversalConnectionPoolException
                    && ((UniversalConnectionPoolException) t).getErrorCode() == UCP_ALL_CONNECTIONS_IN_USE) {
                return true;
            }
        }
        return false;
    }

    private static ServiceUnavailableError error(final SQLException e) {
        // The codes that map to credentials, account and user errors are the ones
        // JDBCAuthenticatedSchemas treats as refused credentials, so keep both lists in step. A
        // code that is not listed gives SERVER_SQL_ERROR.
        switch (SQLExceptions.getErrorCode(e)) {
        case 1005:
        case 1017:
            return ServiceUnavailableError.INVALID_CREDENTIALS;
        case 28000:
            return ServiceUnavailableError.ACCOUNT_LOCKED;
        case 28001:
            return ServiceUnavailableError.PASSWORD_EXPIRED;
        case 28150:
            return ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
        case 1045:
            return ServiceUnavailableError.PROXY_FORBIDDEN;
        case 1918:
            return ServiceUnavailableError.USER_DOES_NOT_EXIST;
        case 18:
        case 2391:
            return ServiceUnavailableError.MAX_SESSIONS_EXCEEDED;
        case 17410:
            return ServiceUnavailableError.CONN_SOCKET_READ_ERROR;
        case 12505:
        case 12514:
        case 12516:
        case 12519:
        case 12520:
        case 12528:
        case 12541:
        case 17002:
        case 17820:
            return ServiceUnavailableError.ORACLE_NET_NS_NETEXCEPTION;
        case 0:
            // no database error: the pool's settings name no database that can be reached
            return CONFIGURATION_ERROR;
        default:
            return ServiceUnavailableError.SERVER_SQL_ERROR;
        }
    }

    private static String message(final DataSourceIdentifier id, final Throwable e) {
        // For example, pool default failing with "timeout" gives "The database pool: default could
        // not provide a connection: timeout". A null e ends the text at the colon.
        return "The database pool: " + id + " could not provide a connection: " + (e == null ? "" : e.getMessage());
    }
}
