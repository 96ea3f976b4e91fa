package oracle.dbtools.url.mapping.db;

import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Logger;

import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.jdbc.EndUserSecurityContext;
import oracle.jdbc.OracleConnection;
import oracle.ucp.jdbc.ValidConnection;

/**
 * Applies a request's DeepSec identity tokens to a borrowed pooled connection
 * and clears them again.
 *
 * <p>Each request needs a runtime OAuth access token and an end-user bearer
 * token; both are combined into an {@link EndUserSecurityContext} attached to
 * the connection by {@link #apply} and removed by {@link #clear}.
 *
 * <p>A disabled lifecycle linked to {@link DeepSecRequestContext#disabled()} lets:
 * <ul>
 *   <li>existing deployments that do not use DeepSec run without change
 *   <li>DeepSec remain disabled until explicitly configured and enabled
 * </ul>
 */
public final class DeepSecConnectionLifecycle {

    /**
     * Shared instance returned by {@link #disabled()}.  It uses a disabled
     * request context and a disabled runtime resolver.
     */
    private static final DeepSecConnectionLifecycle DISABLED =
        new DeepSecConnectionLifecycle(DeepSecRequestContext.disabled(), DeepSecTokenResolver.disabled());

    /**
     * Profile identity used when none is supplied.
     */
    private static final String DEFAULT_PROFILE_IDENTITY = "deepsec-runtime";

    /** Logger used to report lifecycle transitions and diagnostics. */
    private static final Logger LOG = Logger.getLogger(DeepSecConnectionLifecycle.class.getName());


    /** Optional DeepSec context for this request. */
    private final DeepSecRequestContext context;

    /** Profile identity passed to the runtime token resolver. */
    private final String profileIdentity;

    /**
     * Source of the runtime OAuth access token when the database credential
     * is not used.
     */
    private final DeepSecTokenResolver runtimeTokenResolver;

    /**
     * Creates a lifecycle with the default profile identity {@value #DEFAULT_PROFILE_IDENTITY}.
     *
     * @param context borrowed DeepSec request context
     */
    private DeepSecConnectionLifecycle(DeepSecRequestContext context) {
        this(context, DEFAULT_PROFILE_IDENTITY);
    }

    /**
     * Creates a lifecycle with an explicit profile identity.
     *
     * @param context borrowed DeepSec request context
     * @param profileIdentity identity used when resolving the runtime token
     */
    private DeepSecConnectionLifecycle(DeepSecRequestContext context, String profileIdentity) {
        // A null context is replaced with the disabled one, so later calls never need a null check
        // on context.
        this.context = context == null ? DeepSecRequestContext.disabled() : context;
        this.profileIdentity = profileIdentity;
        // The resolver is built once from the context here; apply() bypasses it when the database
        // credential is used.
        this.runtimeTokenResolver = DeepSecTokenResolver.runtime(this.context, profileIdentity);
    }

    /**
     * Creates a lifecycle with a prebuilt runtime-token resolver.
     *
     * @param context borrowed DeepSec request context
     * @param tokenResolver resolver for the runtime OAuth access token;
     *     {@code null} uses a disabled resolver
     */
    DeepSecConnectionLifecycle(DeepSecRequestContext context, DeepSecTokenResolver tokenResolver) {
        this.context = context == null ? DeepSecRequestContext.disabled() : context;
        // This constructor always uses the default profile identity, which only matters for the
        // per-connection resolver in databaseAccessToken.
        this.profileIdentity = DEFAULT_PROFILE_IDENTITY;
        this.runtimeTokenResolver = tokenResolver == null ? DeepSecTokenResolver.disabled() : tokenResolver;
    }

    /**
     * Applies the borrowed DeepSec context to {@code conn}.
     *
     * <ol>
     *   <li>{@link #databaseAccessToken(Connection)} resolves the runtime OAuth
     *       access token, through the connection when the database credential is used.
     *   <li>{@link #securityContext} builds an {@link EndUserSecurityContext}
     *       pairing the resolved runtime token with the end-user token,
     *       handed to {@link OracleConnection#setEndUserSecurityContext}.
     *   <li>The session schema captured beforehand is restored.
     * </ol>
     *
     * <p>Does nothing when DeepSec is disabled or the connection is {@code null}.
     *
     * @param conn borrowed pooled connection
     * @throws SQLException if a token is missing or context attachment fails.
     */
    public void apply(Connection conn) throws SQLException {
        // Checked before any logging or token work, so a disabled lifecycle leaves the connection
        // untouched.
        if (!context.enabled() || conn == null) {
            return; // nothing to do without DeepSec
        }
        LOG.fine(
            "Applying DeepSec connection context; endUserTokenPresent="
                + context.hasEndUserToken()
                + ", runtimeTokenConfigured="
                + context.hasRuntimeToken());
        // Both the runtime OAuth token and the end-user token are required;
        // fail rather than attach a partial identity.
        if (!context.hasRuntimeToken()) {
            throw new SQLException("DeepSec runtime OAuth configuration is incomplete");
        }
        if (!context.hasEndUserToken()) {
            // Throws whenever it is reached, since this branch runs only when the end-user token
            // is absent.
            validateEndUserContext();
        }
        char[] runtimeToken = null;
        // Marks the point after which the connection's identity state may have changed; failures
        // before it leave the connection as borrowed.
        boolean contextAttachmentAttempted = false;
        try {
            // Preserve the current schema so it can be restored afterwards
            String schema = conn.getSchema();
            runtimeToken = databaseAccessToken(conn);
            OracleConnection oracleConn = oracleConnection(conn);
            EndUserSecurityContext securityContext = securityContext(runtimeToken);
            // Set before the call so a failure inside setEndUserSecurityContext is still treated
            // as a possibly partial attachment.
            contextAttachmentAttempted = true;
            oracleConn.setEndUserSecurityContext(securityContext);
            LOG.fine("DeepSec end-user security context applied to pooled connection");

            // Setting the security context may reset the current schema, so restore it.
            restoreSchema(conn, schema);
        } catch (SQLException failure) {
            // Once attachment was attempted the connection's identity state is
            // uncertain, so clear it or invalidate the connection.
            if (contextAttachmentAttempted) {
                // Clean-up errors are added as suppressed exceptions, so the original failure is
                // the one rethrown.
                clearOrInvalidate(conn, failure);
            }
            throw failure;
        } finally {
            if (runtimeToken != null) {
                // Wipes the token copy on every path, including failure, so the secret does not
                // stay in memory.
                Arrays.fill(runtimeToken, '\0');
            }
        }
    }

    /**
     * Clears any end-user security context from {@code conn}, so the next
     * borrower starts from a clean identity.
     *
     * <p>No-op when DeepSec is disabled or {@code conn} is {@code null}.
     *
     * @param conn pooled connection being returned to the pool
     * @throws SQLException if the context cannot be cleared
     */
    public void clear(Connection conn) throws SQLException {
        // Does nothing when disabled, matching apply(), so the disabled lifecycle never unwraps
        // the connection.
        if (context.enabled() && conn != null) {
            oracleConnection(conn).clearEndUserSecurityContext();
            LOG.fine("DeepSec end-user security context cleared from pooled connection");
        }
    }

    /**
     * Reports whether this lifecycle actually contributes a DeepSec identity.
     *
     * @return {@code true} only when the context is enabled
     */
    public boolean enabled() {
        return context.enabled();
    }

    /**
     * Returns the shared no-op lifecycle instance.
     *
     * <p>Safe to reuse because it is stateless: {@link #apply} and {@link #clear} return immediately
     * without touching the connection when the lifecycle is disabled
     * ({@link #enabled} is {@code false}).
     *
     * @return disabled lifecycle
     */
    public static DeepSecConnectionLifecycle disabled() {
        return DISABLED;
    }

    /**
     * Builds the lifecycle for one borrowed request.
     *
     * <p>Resolves to the shared {@link #disabled()} instance when {@code context}
     * is {@code null} or not {@link DeepSecRequestContext#enabled}.
     * Otherwise a new instance is built with the default profile identity.
     *
     * @param context request DeepSec context
     * @return lifecycle that applies {@code context}, or {@link #disabled()}
     */
    public static DeepSecConnectionLifecycle from(DeepSecRequestContext context) {
        // Disabled or null contexts all share one instance, so no per-request object is created
        // for them.
        return context == null || !context.enabled()
            ? disabled()
            : new DeepSecConnectionLifecycle(context);
    }

    /**
     * Builds the lifecycle for one borrowed request with the supplied profile
     * identity. Returns the shared disabled lifecycle when the context is absent
     * or disabled.
     */
    static DeepSecConnectionLifecycle from(DeepSecRequestContext context, String profileIdentity) {
        return context == null || !context.enabled()
            ? disabled()
            : new DeepSecConnectionLifecycle(context, profileIdentity);
    }

    /**
     * Unwraps {@code conn} to Oracle JDBC's connection type.
     *
     * @param conn connection to unwrap
     * @return {@code conn} as an {@link OracleConnection}
     * @throws SQLException if {@code conn} is not an Oracle connection
     */
    private static OracleConnection oracleConnection(Connection conn) throws SQLException {
        // Fails with a clear message instead of letting unwrap fail on a non-Oracle connection.
        if (!conn.isWrapperFor(OracleConnection.class)) {
            throw new SQLException("DeepSec requires an Oracle JDBC connection");
        }
        return conn.unwrap(OracleConnection.class);
    }

    /**
     * Restores the connection's schema after the end-user security context
     * has been set.
     *
     * <p>Does nothing when {@code schema} is {@code null} or empty.
     *
     * @param conn connection whose schema is restored
     * @param schema previously captured schema
     * @throws SQLException if the schema cannot be reapplied
     */
    private static void restoreSchema(Connection conn, String schema) throws SQLException {
        // An empty or null schema is skipped, so the connection keeps whatever schema the context
        // left.
        if (schema != null && !schema.isEmpty()) {
            conn.setSchema(schema);
        }
    }

    /**
     * Handles failure after DeepSec begins applying identity state.
     *
     * <p>Clears the end-user security context and, for UCP connections, marks
     * the connection invalid; failures of either step are added as suppressed
     * exceptions to {@code failure}.
     *
     * @param conn connection receiving the operation
     * @param failure original failure
     */
    private static void clearOrInvalidate(Connection conn, SQLException failure) {
        try {
            oracleConnection(conn).clearEndUserSecurityContext();
        } catch (SQLException clearFailure) {
            failure.addSuppressed(clearFailure);
        }
        // Only UCP connections can be marked invalid; other connections are just cleared and still
        // go back to their owner.
        if (conn instanceof ValidConnection) {
            try {
                ((ValidConnection) conn).setInvalid();
            } catch (SQLException invalidateFailure) {
                failure.addSuppressed(invalidateFailure);
            }
        }
    }

    /** Requires an end-user bearer token. */
    private void validateEndUserContext() throws SQLException {
        if (!context.hasEndUserToken()) {
            throw new SQLException("DeepSec end-user bearer token is required");
        }
    }

    /** Resolves the runtime token through the connection when the database credential is used. */
    private char[] databaseAccessToken(Connection conn) throws SQLException {
        // With the database credential the token is fetched through this connection on each call,
        // not through the prebuilt resolver.
        if (context.runtimeOAuth().usesDatabaseCredential()) {
            return DeepSecTokenResolver.runtime(context, conn, profileIdentity).token();
        }
        return runtimeTokenResolver.token();
    }

    /**
     * Builds the Oracle end-user security context for one borrowed connection.
     *
     * @param runtimeToken resolved runtime OAuth token
     * @return security context to attach to the borrowed JDBC connection
     * @throws SQLException if the end-user token is missing
     */
    private EndUserSecurityContext securityContext(char[] runtimeToken) throws SQLException {
        // Checked again here, so an end-user token that is missing at this point still fails
        // instead of producing a partial context.
        if (context.hasEndUserToken()) {
            return EndUserSecurityContext.createWithToken(
                CharBuffer.wrap(runtimeToken),
                CharBuffer.wrap(context.endUserToken()));
        }
        throw new SQLException("DeepSec end-user bearer token is required");
    }
}
