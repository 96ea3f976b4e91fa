package oracle.dbtools.common.errors;

/**
 * Why a database service could not give a connection.
 */
public enum ServiceUnavailableError {
    /** The database account is locked */
    ACCOUNT_LOCKED,
    /** The pool's configuration is only a template for other pools, not a usable pool */
    CONFIGURATION_IS_TEMPLATE,
    /** The socket to the database failed while reading */
    CONN_SOCKET_READ_ERROR,
    /** The pool's configuration is not valid */
    INVALID_CONFIGURATION,
    /** The database rejected the user name or password */
    INVALID_CREDENTIALS,
    /** The client should retry later */
    INVALID_RETRY_LATER,
    /** All attempts to connect failed */
    MAX_RETRY_ATTEMPTS_REACHED,
    /** No more database sessions can be opened */
    MAX_SESSIONS_EXCEEDED,
    /** The database could not be reached over the network */
    ORACLE_NET_NS_NETEXCEPTION,
    /** The password has expired */
    PASSWORD_EXPIRED,
    /** The proxy user may not connect as the requested user */
    PROXY_FORBIDDEN,
    /** The proxy user is not authorized to connect on behalf of the requested user */
    PROXY_NOT_AUTHORIZED,
    /** The database raised an error */
    SERVER_SQL_ERROR,
    /** The requested database user does not exist */
    USER_DOES_NOT_EXIST;

    /**
     * @return true when the requested user (or schema) does not exist
     */
    public boolean isDoesNotExist() {
        // Only USER_DOES_NOT_EXIST counts here. No other constant covers a missing schema.
        return this == USER_DOES_NOT_EXIST;
    }

    /**
     * @return true when the database rejected the credentials
     */
    public boolean isInvalidCredentials() {
        return this == INVALID_CREDENTIALS;
    }

    /**
     * @return true when the database could not be reached or the connection broke
     */
    public boolean isNetException() {
        // Covers both failing to reach the database and a socket that broke while reading.
        return this == ORACLE_NET_NS_NETEXCEPTION || this == CONN_SOCKET_READ_ERROR;
    }

    /**
     * @return true when the error may come from connection details (credentials, addresses,
     *         settings) that changed since the pool was configured, so reloading the configuration
     *         may help
     */
    public boolean mayHaveStaleMetadata() {
        // Proxy, session-limit, retry and SQL errors are left out, so they never cause the
        // configuration to be reloaded.
        return this == INVALID_CREDENTIALS || this == ACCOUNT_LOCKED || this == PASSWORD_EXPIRED
                || this == INVALID_CONFIGURATION || isNetException();
    }
}
