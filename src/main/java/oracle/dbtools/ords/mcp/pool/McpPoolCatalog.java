/*
 * Builds the set of locally configured JDBC pools that MCP tools may use, and hands out
 * connections from them. Discovery walks every pool enumerator, filters locators through the
 * access policy and the db.authentication mode, and keys the survivors by lowercase name. Password
 * pools borrow through the shared JDBC pool cache. App-token pools fetch an OAuth
 * client-credentials token over HTTPS and open a dedicated UCP pool per MCP pool name. A per-name
 * validation map and a per-name ApplicationToken map are shared by validate, pools and borrow: an
 * app-token pool appears in discovery only after validate or a successful borrow marks it, and a
 * configuration fingerprint discards cached tokens and pools when settings change. Each
 * BorrowedPool must be closed so that end-user security context is cleared and the dedicated
 * pool's borrow count is released, which lets retired pools be destroyed.
 */
package oracle.dbtools.ords.mcp.pool;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.config.db.InvalidWalletArchiveException;
import oracle.dbtools.common.config.db.OraclePoolConfiguration;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.common.pools.DirectConnectionCredentialsSource;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.ucp.McpClientContext;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolStartupValidator;
import oracle.dbtools.ords.mcp.McpDatabaseAuthentication;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.access.McpRequestAuthenticator;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.EndUserSecurityContext;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.datasource.impl.OracleDataSource;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Focus: MCP bridge pool discovery and borrowing.
 * <br><br>
 * This catalog only exposes local DBTools pools that MCP can understand and that the
 * access policy allows MCP to use.  Password pools are borrowed through
 * {@link JDBCPoolCache}; application-token pools use dedicated UCP pools.
 */
@Provides({McpPoolCatalog.class, JDBCPoolStartupValidator.class, Lifecycle.class})
public class McpPoolCatalog implements JDBCPoolStartupValidator, Lifecycle {
    /**
     * Creates a catalog backed by all visible DBTools JDBC pool enumerators.
     */
    @Inject
    public McpPoolCatalog(Iterable<JDBCPoolEnumerator> poolEnumerators,
                          JDBCPoolCache poolCache,
                          McpAccessPolicy accessPolicy,
                          Log log) {
        // The enumerators, access policy and log are mandatory, but poolCache may be null. In that
        // case borrow rejects PASSWORD pools with an IllegalStateException, and isEligible skips
        // the cached-pool validity check.
        this.poolEnumerators = Objects.requireNonNull(poolEnumerators, "poolEnumerators");
        this.poolCache = poolCache;
        this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
        this.log = Objects.requireNonNull(log, "log");
    }

    // Variant without a log. Every log call below checks for null, so warnings and lifecycle
    // messages are silently dropped.
    public McpPoolCatalog(Iterable<JDBCPoolEnumerator> poolEnumerators, JDBCPoolCache poolCache,
                          McpAccessPolicy accessPolicy) {
        this.poolEnumerators = Objects.requireNonNull(poolEnumerators, "poolEnumerators");
        this.poolCache = poolCache;
        this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
        this.log = null;
    }

    /**
     * Returns the discovered MCP pool with the supplied identifier, or {@code null}.
     */
    public Pool pool(String name) {
        // Null or blank names return before any enumeration. Lookups are case-insensitive because
        // pools() keys by Locale.ROOT lowercase, so "HR" and "hr" reach the same entry.
        if (name == null || name.isBlank()) {
            return null;
        }
        // pools() rebuilds the whole map on each call, so every lookup enumerates every locator
        // and also runs the cleanup of removed app-token pools as a side effect.
        return pools().get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns a pool selected by a tool request even when it is hidden from discovery
     * because its application token has not been validated yet.
     */
    public Pool requestedPool(String name) {
        // Falls back to a direct scan only when discovery has no match. Unlike isEligible, this
        // scan skips the validation mark and fingerprint checks, so an app-token pool that has not
        // been validated can still be borrowed. PASSWORD pools are never returned by the fallback.
        Pool pool = pool(name);
        if (pool != null || name == null || name.isBlank()) {
            return pool;
        }
        for (JDBCPoolEnumerator enumerator : poolEnumerators) {
            for (JDBCPoolLocator locator : enumerator.poolLocators()) {
                if (locator == null || locator.id() == null || locator.conf() == null) {
                    continue;
                }
                String poolName = locator.id().pool();
                McpDatabaseAuthentication authentication = databaseAuthentication(locator.conf());
                // The name comparison is case-insensitive, and the first matching locator across
                // all enumerators wins. The returned Pool carries the configured spelling of the
                // name, not the requested one.
                if (poolName != null && poolName.equalsIgnoreCase(name)
                        && locator.id().poolType() == PoolType.LOCAL
                        && (authentication == McpDatabaseAuthentication.APP_TOKEN
                        || authentication == McpDatabaseAuthentication.APP_TOKEN_WITH_END_USER_TOKEN)
                        && accessPolicy.poolEligible(locator.conf())) {
                    return new Pool(poolName, configuredDescription(locator.conf()), locator);
                }
            }
        }
        return null;
    }

    /**
     * Reports whether the remote request is authorized for {@code pool}.
     */
    public boolean authorized(HttpServletRequest request, Pool pool) {
        // A null pool is never authorized. Otherwise the decision rests entirely with the access
        // policy, applied to the pool's configuration.
        return pool == null ? false : accessPolicy.poolAuthorized(request, pool.locator().conf());
    }

    /**
     * Reports whether {@code locator} names a pool that MCP can borrow.
     */
    public boolean supports(JDBCPoolLocator locator) {
        // Only LOCAL pools with a configuration, an available access policy and an eligible
        // configuration can pass. PASSWORD pools and unparseable authentication modes return
        // false, so startup validation only ever handles the two app-token modes.
        if (locator == null || locator.id() == null || locator.id().poolType() != PoolType.LOCAL
                || locator.conf() == null || !accessPolicy.available()
                || !accessPolicy.poolEligible(locator.conf())) {
            return false;
        }
        McpDatabaseAuthentication authentication = databaseAuthentication(locator.conf());
        return authentication == McpDatabaseAuthentication.APP_TOKEN
                || authentication == McpDatabaseAuthentication.APP_TOKEN_WITH_END_USER_TOKEN;
    }

    @Override
    public boolean validate(JDBCPoolLocator locator) throws SQLException {
        // Unsupported locators, and locators with a blank pool name, return false without
        // contacting the token endpoint or the database.
        if (!supports(locator) || locator.id() == null || missing(locator.id().pool())) {
            return false;
        }
        String poolName = locator.id().pool();
        try {
            // Obtains a token (or reuses a still-valid one) and borrows one connection from the
            // dedicated UCP pool. This exercises the token endpoint, the JDBC configuration and
            // database authentication in a single step.
            ApplicationTokenConnection applicationConnection =
                    applicationAuthenticator(poolName).connectionWithToken(locator.conf());
            Connection connection = applicationConnection.connection;
            // The try-with-resources closes the connection through closeValidationConnection,
            // which throws if the connection still reports itself open. The finally then drops the
            // dedicated pool's borrow count even if the close failed.
            try (ConnectionClose ignored = () -> closeValidationConnection(connection)) {
                // Only the close is needed; it verifies that the connection was closed.
            } finally {
                applicationConnection.release.run();
            }
        } catch (SQLException e) {
            // On failure the pool is unmarked, so it disappears from pools() until it is validated
            // again. A category diagnostic is logged and the original exception is rethrown.
            applicationTokenValidation.remove(poolName.toLowerCase(Locale.ROOT));
            if (log != null) {
                log.warning(applicationTokenValidationDiagnostic(poolName, locator.conf(), e));
            }
            throw e;
        }
        // Success marks the lowercase name as validated. isEligible requires this mark before it
        // lists an app-token pool.
        applicationTokenValidation.put(poolName.toLowerCase(Locale.ROOT), true);
        return true;
    }

    @Override
    public void startup() {
        // No startup work is required.
    }

    @Override
    public void shutdown() {
        // Clears every validation mark, then destroys each dedicated pool. Tokens whose destroy
        // fails stay registered.
        destroyApplicationTokenPools();
    }

    /**
     * Borrows a pool that does not require a request-bound user credential.
     */
    public BorrowedPool borrow(String name) throws SQLException {
        // Rejects up front only when the pool is already discovered and needs an end-user token. A
        // pool found only through requestedPool is checked again by the two-argument overload,
        // which throws the same exception for the null request.
        Pool registeredPool = pool(name);
        if (registeredPool != null && requiresRequest(registeredPool)) {
            throw missingRequestException();
        }
        return borrow(name, null);
    }

    /**
     * Borrows a pool connection by its discovered MCP name.
     */
    public BorrowedPool borrow(String name, HttpServletRequest request) throws SQLException {
        // requestedPool also resolves app-token pools that have not been validated yet. An unknown
        // name returns null rather than throwing.
        Pool pool = requestedPool(name);
        if (pool == null) {
            return null;
        }
        if (request == null && requiresRequest(pool)) {
            throw missingRequestException();
        }
        // Password pools need the shared cache, because connection() borrows them through
        // poolCache. App-token pools work without it.
        if (poolCache == null && databaseAuthentication(pool.locator().conf())
                == McpDatabaseAuthentication.PASSWORD) {
            throw new IllegalStateException(McpMessages.from("MCP_POOL_CACHE_REQUIRED").toString());
        }
        // For either app-token mode this may throw DeepSecAuthenticationException, in which case
        // the validation mark below is never set.
        BorrowedConnection borrowed = connection(pool, request);
        McpDatabaseAuthentication authentication =
                databaseAuthentication(pool.locator().conf());
        if (authentication == McpDatabaseAuthentication.APP_TOKEN
                || authentication == McpDatabaseAuthentication.APP_TOKEN_WITH_END_USER_TOKEN) {
            // A successful app-token borrow counts as validation, so the pool shows up in later
            // pools() results without a separate validate call.
            applicationTokenValidation.put(pool.name().toLowerCase(Locale.ROOT), true);
        }
        return new BorrowedPool(pool.name(), borrowed.connection(), borrowed.deepSecContext(),
                borrowed.release());
    }

    /**
     * Returns MCP-visible pools keyed by lowercase pool name.
     */
    public Map<String, Pool> pools() {
        // LinkedHashMap keeps enumerator and locator order. A later locator with the same
        // lowercase name replaces the earlier value but keeps the earlier position.
        Map<String, Pool> pools = new LinkedHashMap<>();
        Set<String> configuredApplicationTokenPools = new HashSet<>();
        for (JDBCPoolEnumerator enumerator : poolEnumerators) {
            for (JDBCPoolLocator locator : enumerator.poolLocators()) {
                // Token pools are tracked before the eligibility and name checks below, so cleanup
                // also sees configured pools that are not yet validated.
                // isEligible has already rejected blank names, so in practice that check does not
                // fire.
                trackApplicationTokenPool(locator, configuredApplicationTokenPools);
                // isEligible rejects non-local, ineligible, unparseable and blank-named locators,
                // and it also hides app-token pools that are unvalidated or whose fingerprint
                // changed.
                if (!isEligible(locator)) {
                    continue;
                }
                String name = locator.id().pool();
                SecureConfiguration conf = locator.conf();
                if (name == null || name.isBlank()) {
                    continue;
                }
                pools.put(name.toLowerCase(Locale.ROOT),
                        new Pool(name, configuredDescription(conf), locator));
            }
        }
        // Runs after the full scan, so a name missing from configuredApplicationTokenPools is
        // absent from every enumerator. Its validation mark is dropped and its dedicated pool
        // destroyed.
        cleanupRemovedApplicationTokenPools(configuredApplicationTokenPools);
        return pools;
    }

    /**
     * Reports whether borrowing {@code pool} requires a request-bound user credential.
     */
    public boolean requiresRequest(Pool pool) {
        // A null pool never needs a request.
        return pool != null && requiresRequest(pool.locator().conf());
    }

    /**
     * Applies local, access-policy, and authentication-mode filtering to a discovered locator.
     */
    private boolean isEligible(JDBCPoolLocator locator) {
        if (locator == null || locator.id() == null || locator.id().poolType() != PoolType.LOCAL) {
            return false;
        }
        SecureConfiguration conf = locator.conf();
        // The access policy is consulted before the authentication mode, so a pool the policy
        // rejects is hidden whatever its mode.
        if (conf == null || !accessPolicy.poolEligible(conf)) {
            return false;
        }
        String name = locator.id().pool();
        if (missing(name)) {
            return false;
        }
        McpDatabaseAuthentication authentication = databaseAuthentication(conf);
        // An unrecognized db.authentication value yields null and hides the pool entirely.
        if (authentication == null) {
            return false;
        }
        // App-token pools are listed only while marked as validated and while a live
        // ApplicationToken's fingerprint still matches. A mismatch also unmarks the pool and
        // invalidates the token, so the pool stays hidden until it is revalidated.
        if (authentication == McpDatabaseAuthentication.APP_TOKEN
                || authentication == McpDatabaseAuthentication.APP_TOKEN_WITH_END_USER_TOKEN) {
            return Boolean.TRUE.equals(applicationTokenValidation.get(name.toLowerCase(Locale.ROOT)))
                    && applicationTokenConfigurationMatches(name, conf);
        }
        // Any mode other than PASSWORD and the two app-token modes is listed without the password
        // checks below.
        if (authentication != McpDatabaseAuthentication.PASSWORD) {
            return true;
        }

        // A cached pool that failed validation hides the pool. An uncached pool, or a missing
        // cache, is not rejected here.
        MaybeValid<JDBCPool> cachedPool = cachedPool(locator);
        if (cachedPool != null && !cachedPool.validity().isValid()) {
            return false;
        }
        // Password pools are also required to take their credentials from the pool configuration
        // itself rather than from another credentials source.
        return DirectConnectionCredentialsSource.from(conf) == DirectConnectionCredentialsSource.POOL;
    }

    /**
     * Obtains the connection for a discovered MCP pool.
     */
    private BorrowedConnection connection(Pool pool, HttpServletRequest request)
            throws SQLException {
        SecureConfiguration conf = pool.locator().conf();
        McpDatabaseAuthentication authentication = databaseAuthentication(conf);
        // The configuration is read again at borrow time, so a mode that no longer parses fails
        // here with a SQLException.
        if (authentication == null) {
            throw invalidAuthenticationException();
        }
        // Both app-token modes go through deepSecConnection, so any SQLException surfaces as
        // DeepSecAuthenticationException. Only the end-user mode needs the request, and its bearer
        // token is taken before the application connection is opened.
        switch (authentication) {
            case APP_TOKEN:
                return deepSecConnection(() -> applicationConnection(pool));
            case APP_TOKEN_WITH_END_USER_TOKEN:
                return deepSecConnection(() -> deepSecConnection(pool,
                        requestToken(requireRequest(request))));
            case PASSWORD:
                break;
        }
        // PASSWORD falls through to the shared cache. The result carries no Deep Sec context and a
        // no-op release.
        JDBCPool jdbcPool = poolCache.pool(pool.locator());
        return new BorrowedConnection(jdbcPool.getConnection(), false);
    }

    /**
     * Converts connection-time Deep Sec failures into integration guidance.
     */
    private static BorrowedConnection deepSecConnection(ConnectionSupplier supplier)
            throws SQLException {
        // Wraps every SQLException, including category markers, and keeps the original as the
        // cause.
        try {
            return supplier.connection();
        } catch (SQLException e) {
            throw new DeepSecAuthenticationException(e);
        }
    }

    @FunctionalInterface
    /**
     * Acquires a Deep Sec database connection.
     */
    private interface ConnectionSupplier {
        /**
         * Acquires a connection for one borrow.
         */
        BorrowedConnection connection() throws SQLException;
    }

    /**
     * Reports whether borrowing requires the end-user token of an authenticated MCP request.
     */
    static boolean requiresRequest(SecureConfiguration conf) {
        // Only the end-user token mode needs a request. Null or unparseable configurations return
        // false.
        McpDatabaseAuthentication authentication = databaseAuthentication(conf);
        return authentication == McpDatabaseAuthentication.APP_TOKEN_WITH_END_USER_TOKEN;
    }

    private BorrowedConnection applicationConnection(Pool pool) throws SQLException {
        // Borrowing increments the dedicated pool's borrow count, and the release returned with
        // the connection is the only thing that decrements it.
        ApplicationTokenConnection applicationConnection =
                applicationAuthenticator(pool).connectionWithToken(pool.locator().conf());
        Connection connection = applicationConnection.connection;
        // If auto-commit setup fails, the connection is closed and the borrow count released
        // before rethrowing. Without this, a failed borrow would leak a count and keep a retired
        // pool alive forever.
        try {
            configureDirectConnection(connection);
            return new BorrowedConnection(connection, false, applicationConnection.release);
        } catch (SQLException e) {
            try {
                Connections.getInstance().close(connection);
            } finally {
                applicationConnection.release.run();
            }
            throw e;
        } catch (RuntimeException e) {
            try {
                Connections.getInstance().close(connection);
            } catch (RuntimeException closeFailure) {
                // A close failure is attached as suppressed, so the original error is the one
                // rethrown.
                e.addSuppressed(closeFailure);
            } finally {
                applicationConnection.release.run();
            }
            throw e;
        }
    }

    private BorrowedConnection deepSecConnection(Pool pool, String endUserToken)
            throws SQLException {
        // The token returned is the one the dedicated pool was built with. The end-user context
        // must pair with it.
        ApplicationTokenConnection applicationConnection =
                applicationAuthenticator(pool).connectionWithToken(pool.locator().conf());
        String applicationToken = applicationConnection.token;
        Connection connection = applicationConnection.connection;
        try {
            // Sets an end-user security context built from the application token and the caller's
            // bearer token. The result is flagged true so BorrowedPool.close clears that context
            // before returning the connection.
            OracleConnection oracleConnection = connection.unwrap(OracleConnection.class);
            oracleConnection.setEndUserSecurityContext(
                    EndUserSecurityContext.createWithToken(applicationToken, endUserToken));
            configureDirectConnection(connection);
            return new BorrowedConnection(connection, true, applicationConnection.release);
        } catch (SQLException e) {
            try {
                discardDeepSecConnection(connection, e);
            } finally {
                applicationConnection.release.run();
            }
            throw e;
        } catch (RuntimeException e) {
            try {
                discardDeepSecConnection(connection, e);
            } finally {
                applicationConnection.release.run();
            }
            throw e;
        }
    }

    private ApplicationToken applicationAuthenticator(Pool pool) {
        return applicationAuthenticator(pool.name());
    }

    private ApplicationToken applicationAuthenticator(String poolName) {
        // One ApplicationToken exists per lowercase pool name. It is created lazily and shared by
        // concurrent borrows. ConcurrentHashMap.computeIfAbsent keeps two threads from creating
        // separate instances for the same name, and the first caller's spelling is kept for log
        // messages.
        return applicationTokens.computeIfAbsent(poolName.toLowerCase(Locale.ROOT),
                ignored -> new ApplicationToken(poolName, log));
    }

    private static String requestToken(HttpServletRequest request) throws SQLException {
        // A missing or blank bearer token is reported as a SQLException, so the caller sees an
        // ordinary borrow failure.
        String token = McpRequestAuthenticator.consumeAuthenticatedBearerToken(request);
        if (missing(token)) {
            throw new SQLException("MCP request credential context is unavailable");
        }
        return token;
    }

    private static HttpServletRequest requireRequest(HttpServletRequest request) throws SQLException {
        if (request == null) {
            throw missingRequestException();
        }
        return request;
    }

    private static SQLException missingRequestException() {
        return new SQLException("An authenticated MCP request is required for token database authentication");
    }

    /**
     * Reports Deep Sec authentication failures that occur while borrowing a connection.
     */
    public static final class DeepSecAuthenticationException extends SQLException {
        /**
         * The cause keeps the underlying SQLException, including its SQL state and error code.
         */
        public DeepSecAuthenticationException(SQLException cause) {
            super("MCP Deep Sec authentication failed. Verify the OAuth/Deep Sec configuration"
                            + " and ensure the target database is Oracle AI Database 23.26.2 or later.",
                    cause);
        }
    }

    private static void trackApplicationTokenPool(JDBCPoolLocator locator,
                                                  Set<String> configuredApplicationTokenPools) {
        // Records every configured app-token name regardless of locality or access policy, so
        // cleanup removes state only for names that vanished from the configuration altogether.
        if (locator == null || locator.id() == null || locator.conf() == null) {
            return;
        }
        String poolName = locator.id().pool();
        McpDatabaseAuthentication authentication = databaseAuthentication(locator.conf());
        if (!missing(poolName)
                && (authentication == McpDatabaseAuthentication.APP_TOKEN
                || authentication == McpDatabaseAuthentication.APP_TOKEN_WITH_END_USER_TOKEN)) {
            configuredApplicationTokenPools.add(poolName.toLowerCase(Locale.ROOT));
        }
    }

    private boolean applicationTokenConfigurationMatches(String poolName, SecureConfiguration conf) {
        ApplicationToken applicationToken = applicationTokens.get(poolName.toLowerCase(Locale.ROOT));
        // With no ApplicationToken yet there is nothing to compare, so the validation mark alone
        // decides eligibility.
        if (applicationToken == null) {
            return true;
        }
        try {
            // On a mismatch, configurationMatches has already invalidated the token and its pools.
            // The mark is dropped as well, so a fresh validate or borrow is needed.
            boolean matches = applicationToken.configurationMatches(conf);
            if (!matches) {
                applicationTokenValidation.remove(poolName.toLowerCase(Locale.ROOT));
            }
            return matches;
        } catch (SQLException e) {
            // A fingerprinting failure hides the pool and logs the error instead of failing the
            // whole discovery pass.
            applicationTokenValidation.remove(poolName.toLowerCase(Locale.ROOT));
            if (log != null) {
                log.warning(e);
            }
            return false;
        }
    }

    private void cleanupRemovedApplicationTokenPools(Set<String> configuredApplicationTokenPools) {
        // Removing while iterating a ConcurrentHashMap view is permitted and does not throw
        // ConcurrentModificationException.
        for (String poolName : applicationTokenValidation.keySet()) {
            if (!configuredApplicationTokenPools.contains(poolName)) {
                applicationTokenValidation.remove(poolName);
            }
        }
        for (Map.Entry<String, ApplicationToken> entry : applicationTokens.entrySet()) {
            // An entry is removed only if destroy succeeded and the key still maps to the same
            // instance. A token recreated concurrently by a borrow is therefore kept.
            if (!configuredApplicationTokenPools.contains(entry.getKey())
                    && destroyApplicationTokenPool(entry.getValue())) {
                applicationTokens.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    private void destroyApplicationTokenPools() {
        applicationTokenValidation.clear();
        for (Map.Entry<String, ApplicationToken> entry : applicationTokens.entrySet()) {
            if (destroyApplicationTokenPool(entry.getValue())) {
                applicationTokens.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    // Returns whether destroy completed. A failure is logged, and the ApplicationToken stays
    // registered so a later cleanup can retry.
    private boolean destroyApplicationTokenPool(ApplicationToken applicationToken) {
        try {
            applicationToken.destroy();
            return true;
        } catch (SQLException e) {
            if (log != null) {
                log.warning(e);
            }
            return false;
        }
    }

    private static ApplicationTokenValue databaseAccessToken(SecureConfiguration conf)
            throws SQLException {
        // Performs an OAuth client-credentials request. All four settings must be non-blank, the
        // client id and secret go in an HTTP Basic header, and the grant type and scope go in a
        // form-encoded body.
        String tokenEndpoint = conf.get("db.access.token.endpoint");
        String clientId = conf.get("db.access.client.id");
        String clientSecret = clientSecret(conf);
        String scope = conf.get("db.access.scope");
        if (missing(tokenEndpoint) || missing(clientId) || missing(clientSecret)
                || missing(scope)) {
            throw new SQLException("MCP application database token configuration is incomplete");
        }
        try {
            // For scope "a b" the body is grant_type=client_credentials&scope=a+b, since
            // URLEncoder encodes spaces as plus signs.
            String body =
                    form("grant_type", "client_credentials") + "&" + form("scope", scope);
            String basic = Base64.getEncoder().encodeToString(
                    (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
            // Non-HTTPS URLs, host-less URLs and URLs with embedded user info are rejected before
            // any request is sent.
            URI endpoint = tokenEndpoint(tokenEndpoint);
            // InetAddress::getAllByName is passed in as the resolver for the endpoint host.
            ApacheHttpClientTokenEndpoint.TokenResponse response = ApacheHttpClientTokenEndpoint.request(
                    endpoint, "Basic " + basic, body, InetAddress::getAllByName);
            // Any status outside 200 to 299 fails without parsing the body.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw new SQLException("Unable to acquire MCP Deep Sec database access token");
            }
            return accessToken(response.body());
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid MCP Deep Sec database access token response", e);
        } catch (IOException e) {
            throw new SQLException("Unable to acquire MCP Deep Sec database access token", e);
        }
    }

    /**
     * Digests the effective MCP app-token JDBC settings without retaining secret values or paths.
     */
    static String configurationFingerprint(SecureConfiguration conf)
            throws SQLException {
        // Uses a throwaway wallet cache. ApplicationToken instead passes its own long-lived
        // WalletDigestCache.
        return configurationFingerprint(conf, new WalletDigestCache());
    }

    private static String configurationFingerprint(SecureConfiguration conf,
                                                   WalletDigestCache walletDigestCache)
            throws SQLException {
        MessageDigest digest = sha256Digest();
        // Sorting the keys in a TreeMap makes the digest independent of the source map's iteration
        // order. db.username and db.password are excluded, and every other db. and jdbc. key is
        // hashed as key then value.
        Map<String, TextOrTextSecret> orderedSettings = new TreeMap<>(conf.toMap());
        for (Map.Entry<String, TextOrTextSecret> entry : orderedSettings.entrySet()) {
            if (!isApplicationTokenPoolSetting(entry.getKey())) {
                continue;
            }
            updateDigest(digest, entry.getKey());
            updateDigest(digest, configurationFingerprintValue(
                    entry.getKey(), entry.getValue(), walletDigestCache));
        }
        // The result is the Base64 text of a 32-byte SHA-256 digest. Equal strings mean equal
        // relevant settings.
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    private static MessageDigest sha256Digest() throws SQLException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new SQLException("Unable to fingerprint MCP application-token configuration", e);
        }
    }

    private static boolean isApplicationTokenPoolSetting(String key) {
        // Excludes the username and password and keeps every key that begins with db. or jdbc.;
        // any other key is ignored by the fingerprint.
        if (key == null || "db.password".equals(key)
                || "db.username".equals(key)) {
            return false;
        }
        return key.startsWith("db.")
                || key.startsWith("jdbc.")
                || "db.authentication".equals(key)
                || "db.access.token.endpoint".equals(key)
                || "db.access.client.id".equals(key)
                || "db.access.client.secret".equals(key)
                || "db.access.scope".equals(key);
    }

    private static void updateDigest(MessageDigest digest, String value) {
        // Each field is framed by zero bytes on both sides, so the pairs ("ab","c") and ("a","bc")
        // hash differently. A null value hashes like an empty string.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) 0);
        digest.update(bytes);
        digest.update((byte) 0);
    }

    private static McpDatabaseAuthentication databaseAuthentication(SecureConfiguration conf) {
        if (conf == null) {
            return null;
        }
        // A missing or blank db.authentication means PASSWORD. The value is trimmed and
        // upper-cased, so " app_token " parses as APP_TOKEN. Any other unknown text returns null,
        // which callers treat as unsupported.
        String configured = conf.get("db.authentication",
                McpDatabaseAuthentication.PASSWORD.name());
        if (configured == null || configured.isBlank()) {
            return McpDatabaseAuthentication.PASSWORD;
        }
        try {
            return McpDatabaseAuthentication.valueOf(
                    configured.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static SQLException invalidAuthenticationException() {
        return new SQLException(
                "MCP pool has an invalid or unsupported database authentication configuration");
    }

    static OracleDataSource tokenDataSource(SecureConfiguration conf, String token)
            throws SQLException {
        // Builds a non-pooled data source from the JDBC settings with the OAuth client settings
        // removed. User and password are cleared and replaced by the token properties.
        OracleDataSource dataSource = new OracleDataSource();
        new OraclePoolConfiguration(new DatabaseURLs().getURL(conf), null,
                jdbcConfiguration(conf)).configure(dataSource);
        dataSource.setUser(null);
        dataSource.setPassword(null);
        dataSource.setConnectionProperties(
                withTokenConnectionProperties(dataSource.getConnectionProperties(),
                        token));
        return dataSource;
    }

    static PoolDataSource applicationTokenPool(SecureConfiguration conf, String token)
            throws SQLException {
        // Each call builds a new UCP pool named from a process-wide counter, giving names such as
        // ords-mcp-app-token-1 and then -2. A pool replaced after a token refresh never shares a
        // name with its successor.
        UniversalConnectionPools.Builder builder =
                UniversalConnectionPools.instance().builder();
        new OraclePoolConfiguration(new DatabaseURLs().getURL(conf), null,
                jdbcConfiguration(conf)).configure(builder);
        // Defaults when unset are: reuse count 1000, reuse time 60s, trust-idle 0, initial 0, min
        // 2, max 10, inactivity 1800, statement cache 10 and wait 3. Only the three size limits
        // are range-checked (0 to 1000), and the rest accept any integer.
        PoolDataSource pool = (PoolDataSource) builder
                .connectionFactoryClassName(OracleDataSource.class.getName())
                .connectionPoolName("ords-mcp-app-token-"
                        + APP_TOKEN_POOL_SEQUENCE.incrementAndGet())
                .validateConnectionOnBorrow(true)
                .maxConnectionReuseCount(
                        poolInteger(conf, "jdbc.MaxConnectionReuseCount", 1000))
                .maxConnectionReuseTime(poolDurationSeconds(conf,
                        "jdbc.MaxConnectionReuseTime", "60s"))
                .secondsToTrustIdleConnection(
                        poolInteger(conf, "jdbc.SecondsToTrustIdleConnection", 0))
                .initialPoolSize(poolSize(conf, "jdbc.InitialLimit", 0))
                .minPoolSize(poolSize(conf, "jdbc.MinLimit", 2))
                .maxPoolSize(poolSize(conf, "jdbc.MaxLimit", 10))
                .inactiveConnectionTimeout(
                        poolInteger(conf, "jdbc.InactivityTimeout", 1800))
                .maxStatements(poolInteger(conf, "jdbc.MaxStatementsLimit", 10))
                .connectionWaitTimeout(
                        poolInteger(conf, "jdbc.ConnectionWaitTimeout", 3))
                .build();
        // User and password are cleared and also stripped from the connection properties, so the
        // database authenticates with the OAuth token alone.
        pool.setUser(null);
        pool.setPassword(null);
        pool.setConnectionProperties(
                withTokenConnectionProperties(pool.getConnectionProperties(), token));
        return pool;
    }

    /**
     * Stable application-token validation failure categories for MCP startup diagnostics.
     */
    enum ApplicationTokenValidationFailureCategory {
        /**
         * Assigned when building the dedicated pool fails with an InvalidWalletArchiveException
         * somewhere in the cause chain.
         */
        WALLET_CONFIGURATION_ERROR,
        /**
         * Assigned for any other failure while building the dedicated pool.
         */
        JDBC_CONFIGURATION_ERROR,
        /**
         * Assigned when token acquisition from the endpoint fails.
         */
        OAUTH_CONFIGURATION_ERROR,
        /**
         * Assigned when borrowing from the dedicated pool fails with anything other than an
         * authentication error.
         */
        DATABASE_CONNECTION_ERROR,
        /**
         * The database rejected the connection's credentials.
         */
        DATABASE_AUTHENTICATION_ERROR,
        DEEP_SEC_CAPABILITY_ERROR,
        /**
         * Returned when the cause chain holds neither a category marker nor a recognizable SQL
         * error.
         */
        UNKNOWN_VALIDATION_ERROR
    }

    static ApplicationTokenValidationFailureCategory
            applicationTokenValidationFailureCategory(SQLException failure) {
        // Walks the cause chain from the outermost exception, and the first match wins. A marker
        // carrying JDBC_CONFIGURATION_ERROR that wraps a SQLException with error code 1017
        // therefore yields JDBC_CONFIGURATION_ERROR.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof ApplicationTokenValidationException) {
                return ((ApplicationTokenValidationException) current).category;
            }
            if (current instanceof InvalidWalletArchiveException) {
                return ApplicationTokenValidationFailureCategory.WALLET_CONFIGURATION_ERROR;
            }
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                // Error codes 1017 and 1005, or SQL state class 28, map to authentication errors.
                // Class 08 maps to connection errors. Any other SQLException continues the walk to
                // its cause.
                if (sqlException.getErrorCode() == 1017
                        || sqlException.getErrorCode() == 1005) {
                    return ApplicationTokenValidationFailureCategory.DATABASE_AUTHENTICATION_ERROR;
                }
                String sqlState = sqlException.getSQLState();
                if (sqlState != null && sqlState.startsWith("28")) {
                    return ApplicationTokenValidationFailureCategory.DATABASE_AUTHENTICATION_ERROR;
                }
                if (sqlState != null && sqlState.startsWith("08")) {
                    return ApplicationTokenValidationFailureCategory.DATABASE_CONNECTION_ERROR;
                }
            }
        }
        return ApplicationTokenValidationFailureCategory.UNKNOWN_VALIDATION_ERROR;
    }

    static String applicationTokenValidationDiagnostic(String poolName,
                                                       SecureConfiguration conf,
                                                       SQLException failure) {
        // Reports the state and code of the first non-marker SQLException rather than the
        // wrapper's, and omits every message text. With no SQLException found, the state prints as
        // none and the code as 0.
        SQLException sqlException = firstSqlException(failure);
        String sqlState = sqlException == null ? null : sqlException.getSQLState();
        int errorCode = sqlException == null ? 0 : sqlException.getErrorCode();
        return "MCP Deep Sec application-token validation failed: pool=" + poolName
                + ", authentication=" + databaseAuthentication(conf)
                + ", category="
                + applicationTokenValidationFailureCategory(failure)
                + ", exceptionType=" + failure.getClass().getSimpleName()
                + ", sqlState=" + (sqlState == null ? "none" : sqlState)
                + ", errorCode=" + errorCode;
    }

    private static SQLException firstSqlException(SQLException failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            // Markers are skipped because they are built without their own SQL state or error
            // code.
            if (current instanceof SQLException
                    && !(current instanceof ApplicationTokenValidationException)) {
                return (SQLException) current;
            }
        }
        return null;
    }

    static SQLException applicationTokenValidationFailure(
            ApplicationTokenValidationFailureCategory category, SQLException cause) {
        return new ApplicationTokenValidationException(category, cause);
    }

    private static final class ApplicationTokenValidationException extends SQLException {
        private static final long serialVersionUID = 1L;

        private final ApplicationTokenValidationFailureCategory category;

        private ApplicationTokenValidationException(
                ApplicationTokenValidationFailureCategory category, SQLException cause) {
            // Copies only the cause's message. The SQL state and error code stay unset.
            super(cause.getMessage(), cause);
            this.category = category;
        }
    }

    private static int poolSize(SecureConfiguration conf, String setting,
                                 int defaultValue) throws SQLException {
        // The default applies when the setting is unset, and whitespace is trimmed. " 5 " gives 5,
        // -1 and 1001 fail the 0 to 1000 range, and non-numbers fail parsing.
        String configured = conf.get(setting, String.valueOf(defaultValue));
        try {
            int size = Integer.parseInt(configured.trim());
            if (size < 0 || size > MAX_APPLICATION_TOKEN_POOL_SIZE) {
                throw new SQLException("MCP application-token pool size is outside the allowed range");
            }
            return size;
        } catch (NumberFormatException e) {
            throw new SQLException("MCP application-token pool size is invalid", e);
        }
    }

    private static int poolInteger(SecureConfiguration conf, String setting,
                                   int defaultValue) throws SQLException {
        // Unlike poolSize, there is no range check, so negative values pass through to UCP.
        String configured = conf.get(setting, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(configured.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("MCP application-token pool setting is invalid", e);
        }
    }

    private static long poolDurationSeconds(SecureConfiguration conf, String setting,
                                            String defaultValue) throws SQLException {
        // Parses a duration such as the 60s default and converts it to seconds. Malformed text
        // becomes a SQLException.
        String configured = conf.get(setting, defaultValue);
        try {
            return TimeDuration.parse(configured).convertTo(TimeUnit.SECONDS);
        } catch (IllegalArgumentException e) {
            throw new SQLException("MCP application-token pool duration setting is invalid", e);
        }
    }

    private static String configurationFingerprintValue(String key, TextOrTextSecret value,
                                                        WalletDigestCache walletDigestCache)
            throws SQLException {
        if (value == null) {
            return "";
        }
        // Values are tagged by kind, so text and a secret with the same characters hash
        // differently. Secrets are decrypted and contribute only their own SHA-256, never the
        // plain value.
        String text = value.isSecret() ? SecretsUtil.decryptSecret(value.getSecret()) :
                value.getText();
        // The wallet path is represented by the cache's digest for that path, prefixed file:. If
        // digesting throws an IOException or RuntimeException, the path text is used instead,
        // prefixed file-path:.
        if ("db.wallet.zip.path".equals(key) && !missing(text)) {
            try {
                return "file:" + walletDigestCache.digest(text);
            } catch (IOException | RuntimeException e) {
                return "file-path:" + text;
            }
        }
        return value.isSecret() ? "secret:" + sha256(text) : "text:" + text;
    }

    private static String sha256(String value) throws SQLException {
        return sha256(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] value) throws SQLException {
        return Base64.getEncoder().encodeToString(sha256Digest().digest(value));
    }

    private static Properties tokenConnectionProperties(String token) {
        Properties properties = new Properties();
        // These two properties select OAuth token authentication and carry the access token
        // itself.
        properties.put("oracle.jdbc.tokenAuthentication", "OAUTH");
        properties.put("oracle.jdbc.accessToken", token);
        return properties;
    }

    private static Properties withTokenConnectionProperties(Properties configuredProperties,
                                                            String token) {
        // Copies the configured properties, removes user and password, then adds the OAuth
        // settings last so they override any configured values with the same keys.
        Properties properties = new Properties();
        if (configuredProperties != null) {
            properties.putAll(configuredProperties);
        }
        properties.remove("user");
        properties.remove("password");
        properties.putAll(tokenConnectionProperties(token));
        return properties;
    }

    private static void clearDeepSecContext(Connection connection) throws SQLException {
        // Called by BorrowedPool.close before a Deep Sec connection is returned to its pool.
        connection.unwrap(OracleConnection.class).clearEndUserSecurityContext();
    }

    private static void closeValidationConnection(Connection connection) throws SQLException {
        // Checks that the close actually happened. A connection still open afterwards becomes a
        // SQLException, so validate fails.
        Connections.getInstance().close(connection);
        if (!connection.isClosed()) {
            throw new SQLException("Unable to close MCP application-token validation connection");
        }
    }

    /**
     * Ensures Deep Sec context failures cannot return a tainted direct connection to a pool.
     */
    static void discardDeepSecConnection(Connection connection, Throwable failure) {
        try {
            // abort runs its executor work on the calling thread through Runnable::run. An abort
            // failure is attached to the original failure instead of replacing it.
            connection.abort(Runnable::run);
        } catch (SQLException abortFailure) {
            failure.addSuppressed(abortFailure);
        }
    }

    private static String clientSecret(SecureConfiguration conf) {
        // The client secret may be stored either as an encrypted secret or as plain text. A
        // missing setting returns null, which databaseAccessToken rejects.
        TextOrTextSecret clientSecret = conf.getTextOrTextSecret("db.access.client.secret");
        if (clientSecret == null) {
            return null;
        }
        return clientSecret.isSecret()
                ? SecretsUtil.decryptSecret(clientSecret.getSecret()) : clientSecret.getText();
    }

    private static String form(String name, String value) {
        // Both name and value are form-URL-encoded in UTF-8.
        return URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Rejects endpoint targets that are obviously not an HTTPS token authority.
     */
    static URI tokenEndpoint(String endpoint) throws SQLException {
        try {
            URI uri = URI.create(endpoint);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || missing(uri.getHost())) {
                throw new SQLException("MCP database access token endpoint must use HTTPS");
            }
            String userInfo = uri.getUserInfo();
            if (userInfo != null && !userInfo.isBlank()) {
                throw new SQLException("MCP database access token endpoint must not include embedded credentials");
            }
            return uri;
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid MCP database access token endpoint", e);
        }
    }

    /**
     * Parses an OAuth token endpoint response and returns its access token value.
     */
    static ApplicationTokenValue accessToken(String response)
            throws SQLException {
        // Requires a non-blank access_token and a positive whole-number expires_in. For
        // {"access_token":"t","expires_in":3600} the expiry becomes now plus 3600 seconds.
        if (response == null) {
            throw new SQLException("MCP database access token response is empty");
        }
        try (JsonReader reader =
                     Json.createReader(new StringReader(response))) {
            JsonObject body = reader.readObject();
            String token = body.getString("access_token", null);
            JsonNumber expiresIn = body.getJsonNumber("expires_in");
            String tokenType = body.getString("token_type", null);
            long expiresInSeconds;
            try {
                // longValueExact throws for fractional or out-of-range numbers, and that case is
                // reported as an incomplete response.
                expiresInSeconds = expiresIn == null ? 0 : expiresIn.longValueExact();
            } catch (ArithmeticException e) {
                throw new SQLException("MCP database access token response is incomplete", e);
            }
            // Reject missing, fractional or non-positive lifetimes.
            if (missing(token) || expiresIn == null || !expiresIn.isIntegral()
                    || expiresInSeconds <= 0) {
                throw new SQLException("MCP database access token response is incomplete");
            }
            // Absence keeps Bearer; only an unexpected scheme is rejected.
            if (tokenType != null && !"Bearer".equalsIgnoreCase(tokenType)) {
                throw new SQLException("MCP database access token response has an unsupported token type");
            }
            try {
                // An expiry beyond Instant's range throws, and is reported as an invalid response.
                return new ApplicationTokenValue(token,
                        Instant.now().plusSeconds(expiresInSeconds));
            } catch (ArithmeticException | DateTimeException e) {
                throw new SQLException("MCP database access token response is invalid", e);
            }
        } catch (JsonException | ClassCastException e) {
            throw new SQLException("MCP database access token response is invalid", e);
        }
    }

    private static SecureConfiguration jdbcConfiguration(SecureConfiguration conf) {
        // Strips the four OAuth client settings so the JDBC layer never receives the client secret
        // or the endpoint. Everything else, including URL and wallet settings, passes through.
        Map<String, TextOrTextSecret> properties = new HashMap<>(conf.toMap());
        properties.remove("db.access.token.endpoint");
        properties.remove("db.access.client.id");
        properties.remove("db.access.client.secret");
        properties.remove("db.access.scope");
        return ConfigurationMap.from(properties);
    }

    private static boolean missing(String value) {
        return value == null || value.isBlank();
    }

    private static void configureDirectConnection(Connection connection) throws SQLException {
        // MySQL connections are left in auto-commit mode.
        if (!JDBCConnections.isMySQL(connection)) {
            // Every other connection has auto-commit turned off before it is handed out.
            connection.setAutoCommit(false);
        }
    }

    private MaybeValid<JDBCPool> cachedPool(JDBCPoolLocator locator) {
        // Returns null when there is no cache or no pool id, and isEligible treats null as "not
        // rejected".
        return poolCache == null || locator.id() == null ? null : poolCache.cached(locator.id());
    }

    private static String configuredDescription(SecureConfiguration conf) {
        // A missing description becomes an empty string, because Pool requires a non-null
        // description.
        return conf == null ? "" : conf.get("db.description", "").trim();
    }

    /**
     * Borrowed JDBC connection plus any Deep Sec context that must be released with it.
     */
    public static final class BorrowedPool implements AutoCloseable {
        private final Connection connection;
        private final boolean deepSecContext;
        private final String name;
        private final Runnable release;

        /**
         * Uses a no-op release, for connections that hold no dedicated-pool borrow count.
         */
        BorrowedPool(String name, Connection connection, boolean deepSecContext) {
            this(name, connection, deepSecContext, () -> {
            });
        }

        /**
         * All of name, connection and release must be non-null. BorrowedConnection has no such
         * checks, so this is where a null is first rejected.
         */
        BorrowedPool(String name, Connection connection, boolean deepSecContext, Runnable release) {
            this.name = Objects.requireNonNull(name, "name");
            this.connection = Objects.requireNonNull(connection, "connection");
            this.deepSecContext = deepSecContext;
            this.release = Objects.requireNonNull(release, "release");
        }

        /**
         * Returns the borrowed pool's discovered MCP name.
         */
        public String name() {
            return name;
        }

        /**
         * Returns the borrowed physical connection.
         */
        public Connection connection() {
            return connection;
        }

        /**
         * Clears temporary connection state and returns the connection to its DBTools pool.
         */
        @Override
        public void close() throws SQLException {
            try {
                // The context is cleared before the connection goes back. If clearing fails, the
                // connection is aborted and the error rethrown, skipping the normal return to the
                // pool.
                if (deepSecContext) {
                    try {
                        clearDeepSecContext(connection);
                    } catch (SQLException e) {
                        discardDeepSecConnection(connection, e);
                        throw e;
                    }
                }
                // The try-with-resources returns the connection to its pool even if clearing the
                // client context throws.
                try (ConnectionClose ignored = () -> Connections.getInstance().close(connection)) {
                    McpClientContext.clear(connection);
                }
            } finally {
                // release always runs last, dropping the dedicated pool's borrow count even when
                // clearing or closing failed.
                release.run();
            }
        }

        /**
         * Lets a close that throws SQLException act as a try-with-resources resource.
         */
        @FunctionalInterface
        private interface ConnectionClose extends AutoCloseable {
            /**
             * Returns the borrowed connection to DBTools.
             */
            @Override
            void close() throws SQLException;
        }
    }

    // Internal result of connection(). The flag tells BorrowedPool whether end-user context must
    // be cleared, and release decrements the dedicated pool's borrow count.
    private static final class BorrowedConnection {
        private final Connection connection;
        private final boolean deepSecContext;
        private final Runnable release;

        BorrowedConnection(Connection connection, boolean deepSecContext) {
            this(connection, deepSecContext, () -> {
            });
        }

        BorrowedConnection(Connection connection, boolean deepSecContext, Runnable release) {
            this.connection = connection;
            this.deepSecContext = deepSecContext;
            this.release = release;
        }

        Connection connection() {
            return connection;
        }

        boolean deepSecContext() {
            return deepSecContext;
        }

        Runnable release() {
            return release;
        }
    }

    // Lets closeValidationConnection act as the resource in validate's try-with-resources.
    @FunctionalInterface
    private interface ConnectionClose extends AutoCloseable {
        /**
         * Closes the connection held by this resource.
         */
        @Override
        void close() throws SQLException;
    }

    /**
     * Discovered MCP pool identity and public description.
     */
    public static final class Pool {
        private final String name;
        private final String description;
        private final JDBCPoolLocator locator;

        /**
         * All three fields must be non-null. The description is empty when unset.
         */
        Pool(String name, String description, JDBCPoolLocator locator) {
            this.name = Objects.requireNonNull(name, "name");
            this.description = Objects.requireNonNull(description, "description");
            this.locator = Objects.requireNonNull(locator, "locator");
        }

        /**
         * Returns the discovered MCP pool name.
         */
        public String name() {
            return name;
        }

        /**
         * Returns the configured public description.
         */
        public String description() {
            return description;
        }

        /**
         * Returns the locator retained for borrowing and authorization checks.
         */
        public JDBCPoolLocator locator() {
            return locator;
        }
    }

    /**
     * Application database access token and dedicated UCP pool for one MCP JDBC pool.
     */
    static final class ApplicationToken {
        /**
         * The production constructor takes tokens from the OAuth endpoint and destroys pools
         * through the UCP manager.
         */
        ApplicationToken(String poolName, Log log) {
            this(poolName, log, McpPoolCatalog::databaseAccessToken,
                    ApplicationToken::destroy);
        }

        /**
         * The supplier and destroyer are injectable, so token acquisition and pool destruction can
         * be replaced without network or UCP access.
         */
        ApplicationToken(String poolName, Log log, ApplicationTokenSupplier tokenSupplier,
                         ApplicationTokenPoolDestroyer poolDestroyer) {
            this.poolName = poolName;
            this.log = log;
            this.tokenSupplier = tokenSupplier;
            this.poolDestroyer = poolDestroyer;
        }

        /**
         * Returns a borrowed connection and the Oracle Database access token used to create it.
         */
        ApplicationTokenConnection connectionWithToken(SecureConfiguration conf)
                throws SQLException {
            // The fingerprint is computed before the lock is taken. Only token and pool state are
            // guarded by this instance's monitor.
            String currentFingerprint = configurationFingerprint(conf, walletDigestCache);
            PoolDataSource applicationTokenPool;
            String applicationToken;
            Connection connection = null;
            // Under the lock, this method drops state if the settings changed, ensures a valid
            // token, creates the pool if absent, and counts this borrow so the pool cannot be
            // destroyed while the connection is out.
            synchronized (this) {
                invalidateIfConfigurationChanged(currentFingerprint);
                refreshIfNeeded(conf);
                // A pool still listed as retired, for example one restored by destroyRetiredPools
                // after a failed destroy, is never reused. A fresh pool is built instead.
                if (pool != null && retiredPools.contains(pool)) {
                    pool = null;
                }
                if (pool == null) {
                    lifecycleLog("Initializing dedicated application-token UCP pool for MCP pool "
                            + poolName);
                    try {
                        pool = applicationTokenPool(conf, value);
                    } catch (SQLException e) {
                        // Pool build failures are classed as wallet errors when the cause chain
                        // shows one, and as JDBC configuration errors otherwise.
                        ApplicationTokenValidationFailureCategory category =
                                applicationTokenValidationFailureCategory(e)
                                        == ApplicationTokenValidationFailureCategory
                                        .WALLET_CONFIGURATION_ERROR
                                        ? ApplicationTokenValidationFailureCategory
                                        .WALLET_CONFIGURATION_ERROR
                                        : ApplicationTokenValidationFailureCategory
                                        .JDBC_CONFIGURATION_ERROR;
                        throw applicationTokenValidationFailure(category, e);
                    }
                }
                applicationTokenPool = pool;
                applicationToken = value;
                // Counts are keyed by pool identity, and merge adds one per borrow, so two
                // concurrent borrows leave the count at 2.
                activeBorrows.merge(applicationTokenPool, 1, Integer::sum);
            }
            // getConnection runs outside the lock, so a slow connect does not hold up other
            // borrowers or token refreshes on this instance.
            try {
                int connectionsBeforeBorrow = connectionCount(applicationTokenPool);
                connection = applicationTokenPool.getConnection();
                logConnectionBorrow(applicationTokenPool, connectionsBeforeBorrow);
                synchronized (this) {
                    if (!initialized) {
                        initialized = true;
                        lifecycleLog("Acquired the first physical connection from the application-token UCP pool for MCP pool "
                                + poolName);
                    }
                }
                // The release closure captures this pool, not the current field, so a later
                // refresh cannot redirect the decrement to a different pool.
                return new ApplicationTokenConnection(applicationToken, connection,
                        () -> release(applicationTokenPool));
            } catch (SQLException e) {
                // On borrow failure the count is dropped immediately. Authentication failures keep
                // their category, and everything else becomes a connection error.
                release(applicationTokenPool);
                ApplicationTokenValidationFailureCategory category =
                        applicationTokenValidationFailureCategory(e);
                throw applicationTokenValidationFailure(category
                        == ApplicationTokenValidationFailureCategory
                        .DATABASE_AUTHENTICATION_ERROR
                        ? category : ApplicationTokenValidationFailureCategory
                        .DATABASE_CONNECTION_ERROR, e);
            } catch (RuntimeException e) {
                try {
                    // The connection may already exist if the failure came after getConnection, so
                    // it is closed before the count is released.
                    if (connection != null) {
                        Connections.getInstance().close(connection);
                    }
                } catch (RuntimeException closeFailure) {
                    e.addSuppressed(closeFailure);
                } finally {
                    release(applicationTokenPool);
                }
                throw e;
            }
        }

        boolean configurationMatches(SecureConfiguration conf) throws SQLException {
            // A token that has not yet recorded a fingerprint matches anything. On a mismatch,
            // state is invalidated under the lock and, unlike invalidateIfConfigurationChanged,
            // the new fingerprint is not recorded.
            String currentFingerprint = configurationFingerprint(conf, walletDigestCache);
            synchronized (this) {
                if (configurationFingerprint == null
                        || configurationFingerprint.equals(currentFingerprint)) {
                    return true;
                }
                invalidate();
                return false;
            }
        }

        synchronized void destroy() throws SQLException {
            // Discards the token and pool. A retired pool with outstanding borrows survives until
            // its last release.
            invalidate();
        }

        private boolean valid() {
            // A token counts as valid only while more than 30 seconds remain. One expiring in 100
            // seconds stays valid for 70 more seconds.
            return value != null
                    && expiresAt != null
                    && Instant.now().plusSeconds(TOKEN_EXPIRY_SKEW_SECONDS).isBefore(expiresAt);
        }

        /**
         * Called from connectionWithToken while the ApplicationToken lock is held.
         */
        void refreshIfNeeded(SecureConfiguration conf) throws SQLException {
            if (valid()) {
                return;
            }
            Instant now = Instant.now();
            // After a failed acquisition, any attempt within the next 10 seconds fails fast
            // without contacting the endpoint.
            if (nextTokenAttempt != null && now.isBefore(nextTokenAttempt)) {
                throw tokenRetryBackoffException();
            }
            lifecycleLog(value == null
                    ? "Acquiring an application database access token for MCP pool "
                    + poolName
                    : "Refreshing the application database access token for MCP pool "
                    + poolName);
            ApplicationTokenValue refreshed;
            try {
                refreshed = tokenSupplier.acquire(conf);
            } catch (SQLException e) {
                // Starts the back-off before rethrowing, and classes the failure as an OAuth
                // configuration error.
                recordTokenFailure();
                throw applicationTokenValidationFailure(
                        ApplicationTokenValidationFailureCategory
                                .OAUTH_CONFIGURATION_ERROR,
                        e);
            }
            // A new token needs a new pool, because the token is built into the pool's connection
            // properties. The old pool is retired and destroyed now if it has no outstanding
            // borrows, and otherwise on its last release.
            if (pool != null) {
                PoolDataSource retiredPool = pool;
                retire(retiredPool);
                // The next borrow immediately creates the replacement for retiredPool.
                initialized = false;
                destroyRetiredPools();
                lifecycleLog("Retired the application-token UCP pool after token refresh for MCP pool "
                        + poolName);
            }
            refresh(refreshed);
            // A successful refresh clears any back-off.
            nextTokenAttempt = null;
            lifecycleLog("Acquired an application database access token for MCP pool "
                    + poolName);
        }

        private void recordTokenFailure() {
            nextTokenAttempt = Instant.now().plus(TOKEN_FAILURE_RETRY_INTERVAL);
        }

        /**
         * Reports that token acquisition is still in its retry back-off after a failure.
         */
        private SQLException tokenRetryBackoffException() {
            return new SQLException(
                    "MCP Deep Sec database token acquisition is temporarily unavailable;"
                            + " retry later");
        }

        private void lifecycleLog(String message) {
            if (log != null) {
                log.info(message);
            }
        }

        private void invalidateIfConfigurationChanged(String currentFingerprint)
                throws SQLException {
            // First use only records the fingerprint. A later difference discards the token, the
            // pool and the back-off before the new fingerprint is recorded.
            if (configurationFingerprint != null
                    && !configurationFingerprint.equals(currentFingerprint)) {
                invalidate();
            }
            configurationFingerprint = currentFingerprint;
        }

        private void invalidate() throws SQLException {
            // Resets every piece of token state, including the back-off, then destroys retired
            // pools that have no outstanding borrows.
            PoolDataSource retiredPool = pool;
            if (retiredPool != null) {
                retire(retiredPool);
            }
            pool = null;
            value = null;
            expiresAt = null;
            initialized = false;
            configurationFingerprint = null;
            nextTokenAttempt = null;
            destroyRetiredPools();
        }

        private void retire(PoolDataSource retiredPool) {
            // The retired pool stays reachable through retiredPools until it is destroyed, so
            // later borrows never pick it up again.
            retiredPools.add(retiredPool);
            pool = null;
        }

        private void release(PoolDataSource borrowedPool) {
            synchronized (this) {
                // A pool with no recorded borrows is ignored. The last release of a retired pool
                // destroys it, and a failed destroy is logged while the pool stays retired.
                Integer borrows = activeBorrows.get(borrowedPool);
                if (borrows == null) {
                    return;
                }
                if (borrows > 1) {
                    activeBorrows.put(borrowedPool, borrows - 1);
                    return;
                }
                activeBorrows.remove(borrowedPool);
                if (!retiredPools.contains(borrowedPool)) {
                    return;
                }
                try {
                    poolDestroyer.destroy(borrowedPool);
                    retiredPools.remove(borrowedPool);
                } catch (SQLException e) {
                    if (log != null) {
                        log.warning(e);
                    }
                }
            }
        }

        private void destroyRetiredPools() throws SQLException {
            // Iterates a copy because successful destroys remove entries. Borrowed pools are
            // skipped. On a failed destroy the pool becomes current again if nothing else is
            // current, yet stays retired so connectionWithToken discards it, and the exception
            // stops the loop.
            for (PoolDataSource retiredPool : Set.copyOf(retiredPools)) {
                if (activeBorrows.containsKey(retiredPool)) {
                    continue;
                }
                try {
                    poolDestroyer.destroy(retiredPool);
                    retiredPools.remove(retiredPool);
                } catch (SQLException e) {
                    if (!activeBorrows.containsKey(retiredPool) && pool == null) {
                        pool = retiredPool;
                    }
                    throw e;
                }
            }
        }

        private static void destroy(PoolDataSource pool) throws SQLException {
            try {
                UniversalConnectionPoolManager manager = UniversalConnectionPoolManagerImpl
                        .getUniversalConnectionPoolManager();
                // Destroys by the pool's unique name through the UCP manager. UCP errors become
                // SQLExceptions.
                manager.destroyConnectionPool(pool.getConnectionPoolName());
            } catch (UniversalConnectionPoolException e) {
                throw new SQLException("Unable to destroy the MCP application-token pool", e);
            }
        }

        private int connectionCount(PoolDataSource applicationTokenPool) {
            try {
                // Returns -1 when the counts cannot be read, so logConnectionBorrow never reports
                // growth after a failed read.
                return applicationTokenPool.getAvailableConnectionsCount()
                        + applicationTokenPool.getBorrowedConnectionsCount();
            } catch (SQLException e) {
                return -1;
            }
        }

        private void logConnectionBorrow(PoolDataSource applicationTokenPool,
                                         int connectionsBeforeBorrow) {
            if (log == null) {
                return;
            }
            int available;
            int borrowed;
            try {
                available = applicationTokenPool.getAvailableConnectionsCount();
                borrowed = applicationTokenPool.getBorrowedConnectionsCount();
            } catch (SQLException e) {
                log.fine("Borrowed an application-token UCP connection for MCP pool "
                        + poolName + "; UCP connection counts are unavailable");
                return;
            }
            int total = available + borrowed;
            // Growth in available plus borrowed means the borrow opened a new physical connection.
            // For example, 2 before and 3 after logs at info, while 2 and 2 logs at fine.
            if (connectionsBeforeBorrow >= 0 && total > connectionsBeforeBorrow) {
                lifecycleLog("Added a physical connection to the application-token UCP pool for MCP pool "
                        + poolName + "; total=" + total + ", borrowed=" + borrowed
                        + ", available=" + available);
            } else {
                log.fine("Borrowed an application-token UCP connection for MCP pool "
                        + poolName + "; total=" + total + ", borrowed=" + borrowed
                        + ", available=" + available);
            }
        }

        private void refresh(ApplicationTokenValue refreshed) {
            value = refreshed.value;
            expiresAt = refreshed.expiresAt;
        }

        /**
         * A long-lived cache shared by every fingerprint this instance computes.
         */
        private final WalletDigestCache walletDigestCache = new WalletDigestCache();
        /**
         * Whether the current pool has yielded a connection. It resets whenever the pool is
         * replaced, so the first-connection message repeats for each new pool.
         */
        private boolean initialized;
        private final Log log;
        /**
         * The current dedicated pool. It is null until the first borrow, and again after retire or
         * invalidate.
         */
        private PoolDataSource pool;
        // Outstanding borrows per pool; a retired pool is destroyed only once its count reaches zero.
        private final Map<PoolDataSource, Integer> activeBorrows = new IdentityHashMap<>();
        // Pools that were replaced or invalidated but not yet destroyed.
        private final Set<PoolDataSource> retiredPools =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private final ApplicationTokenPoolDestroyer poolDestroyer;
        private final String poolName;
        private final ApplicationTokenSupplier tokenSupplier;
        /**
         * Local expiry estimate for value. valid() treats null as expired.
         */
        private Instant expiresAt;
        /**
         * The fingerprint that the current token and pool belong to. Null means none is recorded.
         */
        private String configurationFingerprint;
        /**
         * Earliest time another token request is allowed after a failure. Null means no back-off.
         */
        private Instant nextTokenAttempt;
        /**
         * Current access token text. It is used both to build the pool and to build the end-user
         * security context.
         */
        private String value;
    }

    @FunctionalInterface
    interface ApplicationTokenSupplier {
        /**
         * Fetches the database access token for {@code conf}.
         */
        ApplicationTokenValue acquire(SecureConfiguration conf) throws SQLException;
    }

    @FunctionalInterface
    interface ApplicationTokenPoolDestroyer {
        /**
         * Destroys a retired UCP pool.
         */
        void destroy(PoolDataSource pool) throws SQLException;
    }

    // Release must run exactly once per borrow, because each run decrements the pool's shared
    // borrow count.
    private static final class ApplicationTokenConnection {
        private final Connection connection;
        private final String token;
        private final Runnable release;

        /**
         * Pairs a pooled connection with the OAuth token its pool was opened with.
         */
        ApplicationTokenConnection(String token, Connection connection, Runnable release) {
            this.token = token;
            this.connection = connection;
            this.release = release;
        }
    }

    /**
     * Holds an Oracle Database access token and the client's local expiry estimate.
     */
    static final class ApplicationTokenValue {
        final Instant expiresAt;
        final String value;

        /**
         * Stores the token value and its local expiry estimate.
         */
        ApplicationTokenValue(String value, Instant expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    // Dedicated-token state per lowercase pool name. Entries survive until cleanup or shutdown
    // destroys them successfully.
    private final ConcurrentMap<String, ApplicationToken> applicationTokens =
            new ConcurrentHashMap<>();
    // Lowercase names of app-token pools whose setup succeeded. Only TRUE is ever stored, so
    // absence means not validated.
    private final ConcurrentMap<String, Boolean> applicationTokenValidation =
            new ConcurrentHashMap<>();
    // Safety margin subtracted from the token lifetime in valid().
    private static final long TOKEN_EXPIRY_SKEW_SECONDS = 30;
    // Back-off after a failed token acquisition.
    private static final Duration TOKEN_FAILURE_RETRY_INTERVAL = Duration.ofSeconds(10);
    // Upper bound for the initial, minimum and maximum pool sizes.
    private static final int MAX_APPLICATION_TOKEN_POOL_SIZE = 1000;
    // Process-wide counter that gives every dedicated UCP pool a unique name.
    private static final AtomicLong APP_TOKEN_POOL_SEQUENCE = new AtomicLong();
    private final JDBCPoolCache poolCache;
    private final McpAccessPolicy accessPolicy;
    private final Log log;
    private final Iterable<JDBCPoolEnumerator> poolEnumerators;
}
