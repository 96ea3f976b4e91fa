package oracle.dbtools.common.jdbc.auth;

/**
 * The outcome of authenticating a request's credentials as a database user.
 */
public final class JDBCAuthenticationResult {
    /**
     * The outcomes.
     */
    public enum AuthResult {
        /**
         * The credentials are those of a database user
         */
        AUTHENTICATED,
        /**
         * The credentials were refused
         */
        FAILED,
        /**
         * No credentials were given, or the pool does not authenticate database users
         */
        UNKNOWN
    }

    /**
     * Shared because these outcomes carry no user; compare outcomes by getAuthResult, not by
     * identity.
     */
    private static final JDBCAuthenticationResult UNKNOWN = new JDBCAuthenticationResult(AuthResult.UNKNOWN, null);
    private static final JDBCAuthenticationResult FAILED = new JDBCAuthenticationResult(AuthResult.FAILED, null);

    private final AuthResult result;
    private final JDBCAuthenticatedSchema schema;

    private JDBCAuthenticationResult(final AuthResult result, final JDBCAuthenticatedSchema schema) {
        this.result = result;
        this.schema = schema;
    }

    public static JDBCAuthenticationResult unknown() {
        return UNKNOWN;
    }

    /**
     * Package-private, like authenticated, so only this package can report a refusal or a user;
     * only unknown is public.
     */
    static JDBCAuthenticationResult failed() {
        return FAILED;
    }

    static JDBCAuthenticationResult authenticated(final JDBCAuthenticatedSchema schema) {
        // A new result each time, because each one holds its own user.
        return new JDBCAuthenticationResult(AuthResult.AUTHENTICATED, schema);
    }

    public AuthResult getAuthResult() {
        return result;
    }

    /**
     * The authenticated user
     * @return the user, null unless {@link AuthResult#AUTHENTICATED}
     */
    public JDBCAuthenticatedSchema getAuthenticatedSchema() {
        return schema;
    }

    @Override
    public String toString() {
        return "JDBCAuthenticationResult [" + result + (schema == null ? "" : ", " + schema) + "]";
    }
}
