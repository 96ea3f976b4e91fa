/*
 * Supplies an access token, as a character array, for DeepSec-enabled database work. The static
 * runtime factories read the request context and pick one of three resolvers: a disabled resolver
 * that returns null, a database resolver that calls a stored function on a connection, or an OAuth
 * resolver that gets a client-credentials token from an HTTPS endpoint. Both real resolvers keep
 * process-wide caches keyed by profile identity and configuration. Before each lookup they evict
 * entries that match on identity but carry a different configuration, so a changed setting takes
 * effect on the next call. Each token call runs in a tracing span that records failures and is
 * ended in every case.
 */
package oracle.dbtools.url.mapping.db;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.auth.deepsec.DeepSecOAuthTokenConfig;
import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.common.jdbc.DeepSecConfigurationException;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.web.client.ExecutorProvider;
import oracle.dbtools.web.client.OAuthCredential;
import oracle.dbtools.web.client.OAuthTokenEndpointNotAvailableException;
import oracle.dbtools.web.client.OAuthTokenRequest;
import oracle.dbtools.web.client.OAuthTokenRequestException;
import oracle.dbtools.web.client.PinnedEndpointResolver;
import oracle.dbtools.web.client.WebResponse;

/**
 * Callers get null from the disabled resolver and a token from the other two; failures surface as
 * SQLException, or as the DeepSecConfigurationException subclass when the cause points at
 * configuration.
 */
interface DeepSecTokenResolver {

    /**
     * Returns null only for the disabled resolver; the database and OAuth resolvers either return
     * characters or throw.
     */
    char[] token() throws SQLException;

    static DeepSecTokenResolver disabled() {
        return DisabledTokenResolver.INSTANCE;
    }

    /**
     * Uses the same default identity, "deepsec-runtime", that the Connection overload and
     * OAuthTokenKey use, so their cache entries line up.
     */
    static DeepSecTokenResolver runtime(DeepSecRequestContext context) {
        return runtime(context, "deepsec-runtime");
    }

    /**
     * A null or disabled context short-circuits to the shared disabled resolver. The database
     * branch is built with a null connection, so its token() fails with SQLException at the first
     * call.
     */
    static DeepSecTokenResolver runtime(DeepSecRequestContext context, String profileIdentity) {
        if (context == null || !context.enabled()) {
            return disabled();
        }
        if (context.runtimeOAuth().usesDatabaseCredential()) {
            return new DatabaseTokenResolver(null, profileIdentity, context.runtimeOAuth());
        }
        return new OAuthTokenResolver("runtime", OAuthTokenKey.runtime(context.runtimeOAuth(), profileIdentity));
    }

    /**
     * The connection is used only on the database-credential branch; on the OAuth branch it is
     * dropped and the default-identity OAuth resolver is returned.
     */
    static DeepSecTokenResolver runtime(DeepSecRequestContext context, Connection connection) {
        if (context == null || !context.enabled()) {
            return disabled();
        }
        if (context.runtimeOAuth().usesDatabaseCredential()) {
            return new DatabaseTokenResolver(connection, "deepsec-runtime", context.runtimeOAuth());
        }
        return runtime(context);
    }

    /**
     * Same branching as the overload above, but with the caller's identity, which becomes part of
     * both cache keys.
     */
    static DeepSecTokenResolver runtime(DeepSecRequestContext context, Connection connection,
                                        String profileIdentity) {
        if (context == null || !context.enabled()) {
            return disabled();
        }
        if (context.runtimeOAuth().usesDatabaseCredential()) {
            return new DatabaseTokenResolver(connection, profileIdentity, context.runtimeOAuth());
        }
        return runtime(context, profileIdentity);
    }

    /**
     * Stateless singleton, so every disabled context shares one instance.
     */
    static final class DisabledTokenResolver implements DeepSecTokenResolver {
        private static final DisabledTokenResolver INSTANCE = new DisabledTokenResolver();

        @Override
        public char[] token() {
            return null;
        }
    }

    /**
     * Acquires tokens through the given connection, caching one token per identity, current schema
     * and configuration.
     */
    static final class DatabaseTokenResolver implements DeepSecTokenResolver {
        /**
         * Shared by all instances: at most 1000 entries, each expiring after its own cacheLifetime
         * counted from creation, so a token fetched with a short expiry leaves the cache sooner
         * than one fetched with a long expiry.
         */
        private static final Cache<DatabaseTokenKey, DatabaseToken> DATABASE_TOKENS = Caffeine.newBuilder()
                .maximumSize(1000)
                .expireAfter(Expiry.creating((DatabaseTokenKey key, DatabaseToken token) -> token.cacheLifetime))
                .build();
        /**
         * Database error numbers returned by getErrorCode; any of these found in a failure chain
         * turns the error into a DeepSecConfigurationException.
         */
        private static final int DEEPSEC_HTTPS_REQUIRED = 20900;
        private static final int DEEPSEC_CREDENTIAL_REQUIRED = 20901;
        private static final int DEEPSEC_SCOPE_REQUIRED = 20902;
        private static final int DEEPSEC_TOKEN_ENDPOINT_REJECTED = 20905;
        private static final int DEEPSEC_TOKEN_MISSING = 20906;
        private static final int DEEPSEC_ENDPOINT_INVALID = 20907;
        private static final int DEEPSEC_PROXY_UNAUTHORIZED = 20908;
        private static final int DEEPSEC_CREDENTIAL_INVALID = 20909;
        private static final int DEEPSEC_ENDPOINT_UNRESOLVED = 20910;
        private static final int DEEPSEC_ENDPOINT_PROHIBITED = 20911;
        private static final int DEEPSEC_CREDENTIAL_UNAVAILABLE = 20912;
        /**
         * Matched either as the error code or as the text "ORA-24247" inside a message, because it
         * may arrive wrapped in another error.
         */
        private static final int NETWORK_ACL_DENIED = 24247;
        private static final int JWT_PROFILE_NOT_FOUND = 20076;
        /**
         * Subtracted from the reported lifetime so a cached token is dropped before the token
         * itself expires.
         */
        private static final long TOKEN_EXPIRY_SKEW_SECONDS = 30;

        private final DeepSecOAuthTokenConfig config;
        private final Connection connection;
        private final String profileIdentity;

        /**
         * Builds a resolver with the default identity and a disabled configuration; the
         * configuration still takes part in the cache key.
         */
        DatabaseTokenResolver(Connection connection) {
            this(connection, "deepsec-runtime", DeepSecOAuthTokenConfig.disabled());
        }

        /**
         * The connection may be null here; that is only checked when a token is requested.
         */
        DatabaseTokenResolver(Connection connection, String profileIdentity, DeepSecOAuthTokenConfig config) {
            this.connection = connection;
            this.profileIdentity = Objects.requireNonNull(profileIdentity);
            this.config = Objects.requireNonNull(config);
        }

        @Override
        public char[] token() throws SQLException {
            // The try-with-resources closes the scope before finally ends the span, so the span is
            // always ended, even on failure.
            Span span = OrdsTracer.tracer().spanBuilder("deepsec-schema-acquire-token").startSpan();
            try (Scope ignored = span.makeCurrent()) {
                return tokenWithCache();
            } catch (SQLException | RuntimeException t) {
                OrdsTracer.recordSpanError(span, t);
                // Only SQLException and runtime exceptions are recorded on the span; they are
                // rethrown unchanged.
                throw t;
            } finally {
                span.end();
            }
        }

        /**
         * Builds the key from the live connection, evicts stale variants, then loads or reuses the
         * cached token.
         */
        private char[] tokenWithCache() throws SQLException {
            if (connection == null) {
                throw new SQLException("DeepSec database connection is required");
            }
            // getSchema() is read on every call, so one resolver caches separate tokens if the
            // session's schema changes; a null schema is allowed in the key.
            DatabaseTokenKey key = new DatabaseTokenKey(profileIdentity, connection.getSchema(), config);
            // Drops entries for the same identity and schema whose configuration differs from the
            // current one. For example, after a credential change, the old key is removed here
            // even though it has not expired.
            DATABASE_TOKENS.asMap().keySet().removeIf((existing) -> existing.replacedBy(key));
            try {
                // The loader runs only when the key is absent. Because the loader cannot throw
                // checked exceptions, SQL failures travel out inside DatabaseTokenLoadException
                // and are unwrapped below; a failed load leaves no entry. copy() hands each caller
                // its own array.
                return DATABASE_TOKENS.get(key, ignored -> acquireToken()).copy();
            } catch (DatabaseTokenLoadException e) {
                throw tokenFailure(e.failure);
            }
        }

        /**
         * With no known code the original failure is returned as is. The ACL code gets its own
         * message, and other known codes get a message grouped by kind.
         */
        static SQLException tokenFailure(SQLException failure) {
            int errorCode = configurationErrorCode(failure);
            if (errorCode == NETWORK_ACL_DENIED) {
                return new DeepSecConfigurationException(
                        "DeepSec schema OAuth token endpoint is not permitted by the database network ACL",
                        failure);
            }
            return errorCode == 0
                    ? failure
                    : new DeepSecConfigurationException(configurationMessage(errorCode), failure);
        }

        // Walks the cause and next-exception chains looking for a known configuration error.
        private static int configurationErrorCode(SQLException failure) {
            // Identity-based visited set stops loops when a cause or next-exception chain points
            // back at an earlier throwable.
            Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayDeque<Throwable> pending = new ArrayDeque<>();
            pending.add(failure);
            while (!pending.isEmpty()) {
                Throwable current = pending.removeFirst();
                if (!visited.add(current)) {
                    continue;
                }
                // For each SQLException the DeepSec code wins first, then the ACL check. The next
                // exception and the cause are both queued, so the search is breadth-first and the
                // first match in that order decides.
                if (current instanceof SQLException sqlFailure) {
                    int errorCode = sqlFailure.getErrorCode();
                    if (isDeepSecConfigurationError(errorCode)) {
                        return errorCode;
                    }
                    if (errorCode == NETWORK_ACL_DENIED || containsOracleError(sqlFailure, NETWORK_ACL_DENIED)) {
                        return NETWORK_ACL_DENIED;
                    }
                    SQLException next = sqlFailure.getNextException();
                    if (next != null) {
                        pending.addLast(next);
                    }
                }
                Throwable cause = current.getCause();
                if (cause != null) {
                    pending.addLast(cause);
                }
            }
            // Zero means no recognised code anywhere in the chain; tokenFailure then returns the
            // failure untouched.
            return 0;
        }

        /**
         * Only reached with a code from isDeepSecConfigurationError; the three credential codes
         * share one message, and codes without a specific branch get the generic
         * invalid-configuration text.
         */
        private static String configurationMessage(int errorCode) {
            if (errorCode == JWT_PROFILE_NOT_FOUND) {
                return "DeepSec schema OAuth profile is missing";
            }
            if (errorCode == DEEPSEC_CREDENTIAL_REQUIRED || errorCode == DEEPSEC_CREDENTIAL_INVALID
                    || errorCode == DEEPSEC_CREDENTIAL_UNAVAILABLE) {
                return "DeepSec schema OAuth credential is missing or cannot be used";
            }
            if (errorCode == DEEPSEC_TOKEN_ENDPOINT_REJECTED) {
                return "DeepSec schema OAuth configuration was rejected by the token endpoint";
            }
            return "DeepSec schema OAuth configuration is invalid";
        }

        private static boolean isDeepSecConfigurationError(int errorCode) {
            return switch (errorCode) {
                case JWT_PROFILE_NOT_FOUND,
                     DEEPSEC_HTTPS_REQUIRED,
                     DEEPSEC_CREDENTIAL_REQUIRED,
                     DEEPSEC_SCOPE_REQUIRED,
                     DEEPSEC_TOKEN_ENDPOINT_REJECTED,
                     DEEPSEC_TOKEN_MISSING,
                     DEEPSEC_ENDPOINT_INVALID,
                     DEEPSEC_PROXY_UNAUTHORIZED,
                     DEEPSEC_CREDENTIAL_INVALID,
                     DEEPSEC_ENDPOINT_UNRESOLVED,
                     DEEPSEC_ENDPOINT_PROHIBITED,
                     DEEPSEC_CREDENTIAL_UNAVAILABLE -> true;
                default -> false;
            };
        }

        /**
         * Pads to five digits, so 24247 gives "ORA-24247" and 942 would give "ORA-00942"; a null
         * message never matches.
         */
        private static boolean containsOracleError(SQLException failure, int errorCode) {
            String message = failure.getMessage();
            return message != null && message.contains(String.format("ORA-%05d", errorCode));
        }

        /**
         * Runs inside the cache loader, so every SQLException, including a blank result, is
         * wrapped for tokenWithCache to unwrap.
         */
        private DatabaseToken acquireToken() {
            try (CallableStatement statement = connection.prepareCall(
                    "{ ? = call ORDS_METADATA.ORDS_SECURITY.ACQUIRE_DEEPSEC_TOKEN(?) }")) {
                // Parameter 1 is the function result (the token); parameter 2 is the OUT argument
                // read as the lifetime in seconds.
                statement.registerOutParameter(1, Types.VARCHAR);
                statement.registerOutParameter(2, Types.NUMERIC);
                statement.execute();
                String token = statement.getString(1);
                // Null or whitespace-only tokens fail here, so nothing unusable is ever cached.
                if (token == null || token.isBlank()) {
                    throw new SQLException("DeepSec database token acquisition returned no token");
                }
                // JDBC getLong yields 0 for SQL NULL, which leads to a zero cache lifetime below.
                long expiresIn = statement.getLong(2);
                // Expire the cached token slightly before the token itself expires.
                long cacheSeconds = Math.max(0L, expiresIn
                        - Math.min(TOKEN_EXPIRY_SKEW_SECONDS, expiresIn));
                // Worked values: expiresIn 3600 gives 3600 - 30 = 3570 seconds; 20 gives 20 - 20 =
                // 0; -5 gives -5 - (-5) = 0. A zero lifetime makes the entry expire at once, so
                // the next call fetches again.
                return new DatabaseToken(token, Duration.ofSeconds(cacheSeconds));
            } catch (SQLException e) {
                // Unchecked wrapper needed because the Caffeine mapping function cannot throw
                // SQLException.
                throw new DatabaseTokenLoadException(e);
            }
        }
    }

    /**
     * Holds the token as a String; cacheLifetime is read only by the cache's expiry policy.
     */
    static final class DatabaseToken {
        private final String value;
        private final Duration cacheLifetime;

        DatabaseToken(String value, Duration cacheLifetime) {
            this.value = value;
            this.cacheLifetime = cacheLifetime;
        }

        /**
         * Returns a new array each call, so a caller erasing its copy leaves the cached value
         * intact.
         */
        char[] copy() {
            return value.toCharArray();
        }
    }

    /**
     * Cache key: equality and hash cover identity, schema and configuration, so a configuration
     * change yields a new key.
     */
    static final class DatabaseTokenKey {
        private final String profileIdentity;
        private final String schema;
        private final DeepSecOAuthTokenConfig config;

        DatabaseTokenKey(String profileIdentity, String schema, DeepSecOAuthTokenConfig config) {
            this.profileIdentity = Objects.requireNonNull(profileIdentity);
            // Schema is not null-checked because Connection.getSchema() may return null.
            this.schema = schema;
            this.config = Objects.requireNonNull(config);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DatabaseTokenKey other)) {
                return false;
            }
            return Objects.equals(profileIdentity, other.profileIdentity)
                    && Objects.equals(schema, other.schema)
                    && Objects.equals(config, other.config);
        }

        @Override
        public int hashCode() {
            return Objects.hash(profileIdentity, schema, config);
        }

        /**
         * True when this key has the same identity and schema as the other but a different
         * configuration. For example, ("p", "HR", cfgA) is replaced by ("p", "HR", cfgB) but not
         * by ("p", "SALES", cfgB).
         */
        boolean replacedBy(DatabaseTokenKey other) {
            return !equals(other)
                    && Objects.equals(profileIdentity, other.profileIdentity)
                    && Objects.equals(schema, other.schema);
        }
    }

    /**
     * Carries the checked SQLException out of the cache loader; tokenWithCache reads the field
     * rather than the cause.
     */
    static final class DatabaseTokenLoadException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final SQLException failure;

        DatabaseTokenLoadException(SQLException failure) {
            super(failure);
            this.failure = failure;
        }
    }

    /**
     * Gets tokens from an OAuth token endpoint through one shared credential object per key.
     */
    static final class OAuthTokenResolver implements DeepSecTokenResolver {
        /**
         * Unbounded and without expiry; an entry leaves only when a replacing key evicts it.
         */
        private static final ConcurrentMap<OAuthTokenKey, OAuthCredential> CREDENTIALS = new ConcurrentHashMap<>();

        private final OAuthTokenKey key;
        /**
         * Label such as "runtime" that is spliced into error messages.
         */
        private final String tokenName;

        OAuthTokenResolver(String tokenName, OAuthTokenKey key) {
            this.tokenName = tokenName;
            this.key = key;
        }

        @Override
        public char[] token() throws SQLException {
            Span span = OrdsTracer.tracer().spanBuilder("deepsec-pool-acquire-token").startSpan();
            try (Scope ignored = span.makeCurrent()) {
                try {
                    // IOException from the credential's token request is mapped by tokenFailure
                    // before the outer catch records it on the span.
                    return credential(key).token().accessToken().toCharArray();
                } catch (IOException e) {
                    throw tokenFailure(tokenName, e);
                }
            } catch (SQLException | RuntimeException t) {
                OrdsTracer.recordSpanError(span, t);
                throw t;
            } finally {
                span.end();
            }
        }

        /**
         * Because && binds tighter than ||, this is a configuration error when there is no
         * response and the endpoint is reported unavailable, or when a response has status 400,
         * 401, 403 or 404. A 500 or any other IOException becomes a plain SQLException.
         */
        static SQLException tokenFailure(String tokenName, IOException failure) {
            if (failure instanceof OAuthTokenRequestException requestFailure) {
                WebResponse response = requestFailure.response();
                if (response == null && failure instanceof OAuthTokenEndpointNotAvailableException
                        || response != null && isConfigurationStatus(response.status())) {
                    return new DeepSecConfigurationException("DeepSec " + tokenName
                            + " OAuth configuration was rejected by the token endpoint",
                            failure);
                }
            }
            return new SQLException("Unable to obtain DeepSec " + tokenName + " OAuth token", failure);
        }

        private static boolean isConfigurationStatus(int status) {
            return status == 400 || status == 401 || status == 403 || status == 404;
        }

        /**
         * Evicts replaced keys, then does a lock-free get. On a miss, two threads may each build a
         * credential; putIfAbsent keeps the first, and both callers get that one.
         */
        private static OAuthCredential credential(OAuthTokenKey key) throws SQLException {
            CREDENTIALS.keySet().removeIf((existing) -> existing.replacedBy(key));
            OAuthCredential credential = CREDENTIALS.get(key);
            if (credential != null) {
                return credential;
            }
            credential = newCredential(key);
            OAuthCredential previous = CREDENTIALS.putIfAbsent(key, credential);
            return previous == null ? credential : previous;
        }

        /**
         * Validates the endpoint first, then builds the wallet and the request. The
         * DeepSecConfigurationException thrown by endpoint() passes through unwrapped, because
         * only IOException is caught here.
         */
        private static OAuthCredential newCredential(OAuthTokenKey key) throws SQLException {
            Clock clock = Clock.systemUTC();
            try {
                URI endpoint = endpoint(key.config.tokenEndpoint(), key.tokenEndpointSetting);
                Wallet wallet = wallet(key, endpoint);
                // The lambda resolves and checks the host again each time it is called, so
                // addresses that change after creation are still screened.
                PinnedEndpointResolver endpointResolver = () -> validatedAddresses(endpoint);
                OAuthTokenRequest request = OAuthTokenRequest.tokenRequest(clock,
                        new JSONStreamsProvider(), key.oauthHost, wallet, endpointResolver);
                return OAuthCredential.from(clock, ExecutorProvider.getInstance(),
                        Duration.of(3, ChronoUnit.MINUTES), request);
            } catch (IOException e) {
                throw new SQLException("Unable to create DeepSec OAuth credential", e);
            }
        }

        /**
         * The client id must be non-blank and the secret non-null; error messages name the
         * setting, never its value.
         */
        private static Wallet wallet(OAuthTokenKey key, URI endpoint)
                throws WalletException, SQLException {
            DeepSecOAuthTokenConfig config = key.config;
            char[] clientId = SecretsUtil.toChar(require(key.clientIdSetting, config.clientId()));
            TextSecret clientSecret = require(key.clientSecretSetting, config.clientSecret());
            Wallet.Builder builder;
            try {
                builder = Wallet.builder()
                        .clientCredentials(key.oauthHost, new String(clientId), clientSecret,
                                "form_data", endpoint, "BASIC");
            } finally {
                // Erases the char copy of the client id even if the builder throws.
                SecretsUtil.erase(clientId);
            }
            // Scope is optional and stored under a key built from the OAuth host name.
            if (config.scope() != null) {
                char[] scope = config.scope().toCharArray();
                try {
                    builder.set("oauth:scope:" + key.oauthHost, scope);
                } finally {
                    SecretsUtil.erase(scope);
                }
            }
            return builder.build();
        }

        /**
         * Accepts only an absolute https URI with a host, and with no user info, query or
         * fragment. It must already be in normal form, so a path containing "." or ".." segments
         * that normalize() would change is rejected. The host is also resolved now, so
         * configuration errors surface before any token request.
         */
        static URI endpoint(String value, String settingName) throws SQLException {
            URI endpoint = URIs.create(value);
            if (endpoint == null || !"https".equalsIgnoreCase(endpoint.getScheme())
                    || endpoint.getHost() == null
                    || endpoint.getUserInfo() != null
                    || endpoint.getQuery() != null
                    || endpoint.getFragment() != null
                    || !endpoint.normalize().equals(endpoint)) {
                throw new DeepSecConfigurationException("Invalid HTTPS " + settingName, null);
            }
            try {
                validatedAddresses(endpoint);
            } catch (IOException e) {
                throw new DeepSecConfigurationException("Unable to validate token endpoint host", e);
            }
            return endpoint;
        }

        private static List<InetAddress> validatedAddresses(URI endpoint) throws IOException {
            // Every resolved address must pass; one prohibited address rejects the whole endpoint.
            // A lookup failure is an IOException, which endpoint() turns into a configuration
            // error.
            InetAddress[] addresses = InetAddress.getAllByName(endpoint.getHost());
            for (InetAddress address : addresses) {
                if (isProhibitedAddress(address)) {
                    throw new IOException("Token endpoint resolves to a reserved address");
                }
            }
            return List.of(addresses);
        }

        // Rejects local, private, multicast and special-purpose address ranges.
        static boolean isProhibitedAddress(InetAddress address) {
            // The JDK classification checks run first and cover both address families; the prefix
            // tables below are consulted only if none of them match.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress()) {
                return true;
            }
            // getAddress() yields 4 bytes for IPv4 and 16 for IPv6, which selects the table.
            byte[] bytes = address.getAddress();
            if (bytes.length == 4) {
                // Packs the bytes big-endian into an int; & 0xff stops sign extension, so byte -64
                // contributes 192 rather than a negative value.
                int value = ((bytes[0] & 0xff) << 24)
                        | ((bytes[1] & 0xff) << 16)
                        | ((bytes[2] & 0xff) << 8)
                        | (bytes[3] & 0xff);
                // Each entry is a network value plus prefix length; only the top prefixLength bits
                // are compared.
                return matchesIpv4Prefix(value, 0x00000000, 8)
                        || matchesIpv4Prefix(value, 0x64400000, 10)
                        || matchesIpv4Prefix(value, 0xc0000000, 24)
                        || matchesIpv4Prefix(value, 0xc0000200, 24)
                        || matchesIpv4Prefix(value, 0xc0586300, 24)
                        || matchesIpv4Prefix(value, 0xc6120000, 15)
                        || matchesIpv4Prefix(value, 0xc6336400, 24)
                        || matchesIpv4Prefix(value, 0xcb007100, 24)
                        || matchesIpv4Prefix(value, 0xf0000000, 4);
            }

            // Each network array supplies at least the bytes that the prefix length covers, for
            // example two bytes for a 16-bit prefix.
            return matchesIpv6Prefix(bytes, new int[] { 0x00, 0x64, 0xff, 0x9b, 0x00, 0x01 }, 48)
                    || matchesIpv6Prefix(bytes, new int[] { 0x01, 0, 0, 0, 0, 0, 0, 0 }, 64)
                    || matchesIpv6Prefix(bytes, new int[] { 0x20, 0x01, 0x00, 0x00 }, 32)
                    || matchesIpv6Prefix(bytes, new int[] { 0x20, 0x01, 0x00, 0x02, 0, 0 }, 48)
                    || matchesIpv6Prefix(bytes, new int[] { 0x20, 0x01, 0x0d, 0xb8 }, 32)
                    || matchesIpv6Prefix(bytes, new int[] { 0x20, 0x01, 0x00, 0x10 }, 28)
                    || matchesIpv6Prefix(bytes, new int[] { 0x20, 0x01, 0x00, 0x20 }, 28)
                    || matchesIpv6Prefix(bytes, new int[] { 0x20, 0x02 }, 16)
                    || matchesIpv6Prefix(bytes, new int[] { 0x3f, 0xff, 0x00 }, 20)
                    || matchesIpv6Prefix(bytes, new int[] { 0x5f, 0x00 }, 16)
                    || matchesIpv6Prefix(bytes, new int[] { 0xfc }, 7);
        }

        private static boolean matchesIpv4Prefix(int address, int network, int prefixLength) {
            // Prefix 24 gives -1 << 8 = 0xffffff00, and prefix 4 gives 0xf0000000. Only equality
            // is tested, so the sign of the int does not matter.
            int mask = -1 << (32 - prefixLength);
            return (address & mask) == (network & mask);
        }

        private static boolean matchesIpv6Prefix(byte[] address, int[] network, int prefixLength) {
            // Compares whole bytes, then the leading bits of the next byte. Prefix 28 checks 3
            // bytes and then the fourth under mask 0xf0; prefix 7 checks no whole bytes and the
            // first byte under 0xfe.
            int completeBytes = prefixLength / Byte.SIZE;
            for (int index = 0; index < completeBytes; index++) {
                if ((address[index] & 0xff) != network[index]) {
                    return false;
                }
            }
            int remainingBits = prefixLength % Byte.SIZE;
            if (remainingBits == 0) {
                return true;
            }
            int mask = (0xff << (Byte.SIZE - remainingBits)) & 0xff;
            return (address[completeBytes] & mask) == (network[completeBytes] & mask);
        }

        /**
         * Rejects null and whitespace-only values, but returns the original untrimmed string.
         */
        private static String require(String settingName, String value) throws SQLException {
            if (value == null || value.trim().isEmpty()) {
                throw new SQLException(settingName + " is required");
            }
            return value;
        }

        /**
         * A secret is checked only for null; its content is not inspected.
         */
        private static TextSecret require(String settingName, TextSecret value) throws SQLException {
            if (value == null) {
                throw new SQLException(settingName + " is required");
            }
            return value;
        }
    }

    /**
     * Credential cache key; the setting names are part of equality, and they also label validation
     * errors.
     */
    static final class OAuthTokenKey {
        private static final String DEFAULT_PROFILE_IDENTITY = "deepsec-runtime";

        private final String profileIdentity;
        private final String oauthHost;
        private final DeepSecOAuthTokenConfig config;
        private final String tokenEndpointSetting;
        private final String clientIdSetting;
        private final String clientSecretSetting;

        OAuthTokenKey(String profileIdentity, String oauthHost, DeepSecOAuthTokenConfig config,
                      String tokenEndpointSetting, String clientIdSetting,
                      String clientSecretSetting) {
            this.profileIdentity = Objects.requireNonNull(profileIdentity);
            // Serves both as the wallet's client-credentials host and as the suffix of the scope
            // setting key.
            this.oauthHost = oauthHost;
            this.config = config;
            this.tokenEndpointSetting = tokenEndpointSetting;
            this.clientIdSetting = clientIdSetting;
            this.clientSecretSetting = clientSecretSetting;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof OAuthTokenKey other)) {
                return false;
            }
            return Objects.equals(profileIdentity, other.profileIdentity)
                    && Objects.equals(oauthHost, other.oauthHost)
                    && Objects.equals(config, other.config)
                    && Objects.equals(tokenEndpointSetting, other.tokenEndpointSetting)
                    && Objects.equals(clientIdSetting, other.clientIdSetting)
                    && Objects.equals(clientSecretSetting, other.clientSecretSetting);
        }

        @Override
        public int hashCode() {
            return Objects.hash(profileIdentity, oauthHost, config, tokenEndpointSetting,
                    clientIdSetting, clientSecretSetting);
        }

        /**
         * All fields but the configuration must match and the keys must differ, so this is true
         * exactly when only the configuration changed.
         */
        boolean replacedBy(OAuthTokenKey other) {
            return !equals(other)
                    && Objects.equals(profileIdentity, other.profileIdentity)
                    && Objects.equals(oauthHost, other.oauthHost)
                    && Objects.equals(tokenEndpointSetting, other.tokenEndpointSetting)
                    && Objects.equals(clientIdSetting, other.clientIdSetting)
                    && Objects.equals(clientSecretSetting, other.clientSecretSetting);
        }

        /**
         * Runtime keys always use the host name "deepsec-runtime" and the db.access setting names,
         * so they differ only by identity and configuration.
         */
        static OAuthTokenKey runtime(DeepSecOAuthTokenConfig config, String profileIdentity) {
            return new OAuthTokenKey(profileIdentity, "deepsec-runtime", config,
                    "security.jwt.profile.db.access.token.endpoint",
                    "security.jwt.profile.db.access.client.id",
                    "security.jwt.profile.db.access.client.secret");
        }
    }
}
