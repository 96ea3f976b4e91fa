/*
 * Stand-in for the connection pool library's UniversalConnectionPoolException: a pool failure with
 * an error code (45064: all connections of the pool are in use). The stand-in pool wraps it in the
 * SQLException it throws, as the cause.
 */
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {
    private static final long serialVersionUID = 1L;

    /** All connections of the pool are in use and none was returned within the wait timeout. */
    public static final int ALL_CONNECTIONS_IN_USE = 45064;

    private final int errorCode;

    public UniversalConnectionPoolException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
