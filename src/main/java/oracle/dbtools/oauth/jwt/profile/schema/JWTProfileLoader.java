/*
 * Builds the JWT profile for the current schema from metadata read over the named database
 * connection, mixing per-schema values with global settings injected by name. call() loads the
 * metadata, turns SQL failures into response exceptions, and rejects missing metadata. It then
 * passes the metadata fields to one private builder. The builder resolves the effective allowed
 * scopes and roles through the connection, checks the JWK URL against the configured allowed URLs
 * to get a trust mode, and normalizes the authorization server URL. Where the schema leaves skew
 * or age null, the global values are used. A package-private overload builds the same profile
 * straight from a ResultSet row.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadata;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataLoader;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileNotAvailableException;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JWTProfileLoader implements Callable<JWTProfile> {

    private final TimeDuration globalAllowedSkew;
    private final TimeDuration globalAllowedAge;
    private final int globalJWKSMaxSize;
    private final TimeDuration globalJWKSConnectionTimeout;
    private final TimeDuration globalJWKSReadTimeout;
    private final String configuredAllowedJwkUrls;
    private final String configuredAllowedScopes;
    private final String configuredAllowedRoles;

    private final Connection conn;
    private final Log log;
    private final SchemaJWTProfileMetadataLoader profileLoader;

    /**
     * Passes null for both the allowed scopes and allowed roles settings, so those keys reach
     * effectiveAllowedValues with null values.
     */
    public JWTProfileLoader(final Log log,
                            @Named("ords") final Connection conn,
                            @Named("security.jwt.allowed.skew") final TimeDuration globalAllowedSkew,
                            @Named("security.jwt.allowed.age") final TimeDuration globalAllowedAge,
                            @Named("security.jwks.size") final int globalJWKSMaxSize,
                            @Named("security.jwks.connection.timeout") final TimeDuration globalJWKSConnectionTimeout,
                            @Named("security.jwks.read.timeout") final TimeDuration globalJWKSReadTimeout,
                            @Optional @Named("security.jwks.allowed.urls") final String configuredAllowedJwkUrls) {
        this(log, conn, globalAllowedSkew, globalAllowedAge, globalJWKSMaxSize,
                globalJWKSConnectionTimeout, globalJWKSReadTimeout, configuredAllowedJwkUrls,
                null, null);
    }

    /**
     * Creates its own SchemaJWTProfileMetadataLoader over the same log and connection, so metadata
     * and effective settings are both read through one connection.
     */
    public JWTProfileLoader(final Log log,
                            @Named("ords") final Connection conn,
                            @Named("security.jwt.allowed.skew") final TimeDuration globalAllowedSkew,
                            @Named("security.jwt.allowed.age") final TimeDuration globalAllowedAge,
                            @Named("security.jwks.size") final int globalJWKSMaxSize,
                            @Named("security.jwks.connection.timeout") final TimeDuration globalJWKSConnectionTimeout,
                            @Named("security.jwks.read.timeout") final TimeDuration globalJWKSReadTimeout,
                            @Optional @Named("security.jwks.allowed.urls") final String configuredAllowedJwkUrls,
                            @Optional @Named("security.jwt.profile.allowed.scopes") final String configuredAllowedScopes,
                            @Optional @Named("security.jwt.profile.allowed.roles") final String configuredAllowedRoles) {
        this(log, conn, globalAllowedSkew, globalAllowedAge, globalJWKSMaxSize,
                globalJWKSConnectionTimeout, globalJWKSReadTimeout, configuredAllowedJwkUrls,
                configuredAllowedScopes, configuredAllowedRoles,
                new SchemaJWTProfileMetadataLoader(log, conn));
    }

    /**
     * The injection constructor, and the one every other constructor ends in; it stores its
     * arguments without checking them.
     */
    @Inject
    public JWTProfileLoader(final Log log,
                            @Named("ords") final Connection conn,
                            @Named("security.jwt.allowed.skew") final TimeDuration globalAllowedSkew,
                            @Named("security.jwt.allowed.age") final TimeDuration globalAllowedAge,
                            @Named("security.jwks.size") final int globalJWKSMaxSize,
                            @Named("security.jwks.connection.timeout") final TimeDuration globalJWKSConnectionTimeout,
                            @Named("security.jwks.read.timeout") final TimeDuration globalJWKSReadTimeout,
                            @Optional @Named("security.jwks.allowed.urls") final String configuredAllowedJwkUrls,
                            @Optional @Named("security.jwt.profile.allowed.scopes") final String configuredAllowedScopes,
                            @Optional @Named("security.jwt.profile.allowed.roles") final String configuredAllowedRoles,
                            final SchemaJWTProfileMetadataLoader profileLoader) {
        this.log = log;
        this.conn = conn;
        this.globalAllowedSkew = globalAllowedSkew;
        this.globalAllowedAge = globalAllowedAge;
        this.globalJWKSMaxSize = globalJWKSMaxSize;
        this.globalJWKSConnectionTimeout = globalJWKSConnectionTimeout;
        this.globalJWKSReadTimeout = globalJWKSReadTimeout;
        this.configuredAllowedJwkUrls = configuredAllowedJwkUrls;
        this.configuredAllowedScopes = configuredAllowedScopes;
        this.configuredAllowedRoles = configuredAllowedRoles;
        this.profileLoader = profileLoader;
    }

    @Override
    public JWTProfile call() throws Exception {
        SchemaJWTProfileMetadata metadata;
        try {
            // A SQLException from the load is not rethrown as is:
            // JDBCServletResponseExceptions.handle maps it to the exception thrown here.
            metadata = profileLoader.load();
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
        // Absent metadata means the schema has no profile, so the call fails with
        // JWTProfileNotAvailableException instead of building one from empty values.
        if (metadata.absent()) {
            throw new JWTProfileNotAvailableException();
        }
        return JWTProfile(metadata);
    }

    private JWTProfile JWTProfile(final SchemaJWTProfileMetadata metadata) throws MalformedURLException, SQLException {
        return JWTProfile(metadata.jwkUrl(), metadata.issuer(), metadata.audience(),
                metadata.allowedSkew(), metadata.allowedAge(), metadata.roleClaimName(),
                metadata.authorizationServerUrl());
    }

    /**
     * The two flags let a caller read a row whose query lacks the role_claim_name or
     * authorization_server_url columns. Each column is read only when its flag is true, and null
     * is passed otherwise, just as for an unset value.
     */
    JWTProfile JWTProfile(final ResultSet rs, final boolean isRoleClaimNameAvailable,
                          final boolean isAuthorizationServerURLAvailable) throws SQLException, MalformedURLException {
        return JWTProfile(rs.getString("jwk_url"),
                rs.getString("issuer"),
                rs.getString("audience"),
                rs.getBigDecimal("allowed_skew"),
                rs.getBigDecimal("allowed_age"),
                isRoleClaimNameAvailable ? rs.getString("role_claim_name") : null,
                isAuthorizationServerURLAvailable ? rs.getString("authorization_server_url") : null);
    }

    private JWTProfile JWTProfile(final String jwkUrl,
                                  final String issuer,
                                  final String audience,
                                  final BigDecimal allowedSkew,
                                  final BigDecimal allowedAge,
                                  final String roleClaimName,
                                  final String authorizationServerUrl) throws SQLException, MalformedURLException {
        // The keys are the setting names themselves and are reused below to pick the resolved
        // lists out of the result; LinkedHashMap keeps scopes before roles.
        final Map<String, String> configuredAllowedValues = new LinkedHashMap<>();
        configuredAllowedValues.put("security.jwt.profile.allowed.scopes", configuredAllowedScopes);
        configuredAllowedValues.put("security.jwt.profile.allowed.roles", configuredAllowedRoles);
        // The connection is consulted here on every profile build, so a failing query surfaces as
        // the SQLException declared by this method.
        final Map<String, List<String>> effectiveAllowedValues = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log,
                configuredAllowedValues, true);
        final List<String> allowedScopes = effectiveAllowedValues.get("security.jwt.profile.allowed.scopes");
        final List<String> allowedRoles = effectiveAllowedValues.get("security.jwt.profile.allowed.roles");
        final List<String> allowedJwkUrls = JWTProfileSettingsUtils.toList(configuredAllowedJwkUrls);
        // A jwk_url that does not parse throws MalformedURLException here; nothing catches it, so
        // it propagates out of call().
        final URL jwkURL = new URL(jwkUrl);
        // The trust mode comes from comparing the schema's JWK URL with the configured allowed
        // list, and is stored in the profile unchanged.
        final JWTProfile.JWKURLTrustMode trustMode = JWKURLValidator.validateConfiguredSchemaJWKURL(jwkURL, allowedJwkUrls);
        // The authorization server URL is checked against the same allowed list as the JWK URL
        // before it is stored.
        final String authorizationServerURL =
                JWKURLValidator.normalizeConfiguredSchemaAuthorizationServerURL(authorizationServerUrl, allowedJwkUrls);
        // Skew and age may come from the schema, while the JWKS size and both JWKS timeouts always
        // come from the global settings.
        return new JWTProfile(jwkURL,
                issuer,
                audience,
                getTimeDuration(allowedSkew, globalAllowedSkew),
                getTimeDuration(allowedAge, globalAllowedAge),
                globalJWKSMaxSize,
                globalJWKSConnectionTimeout,
                globalJWKSReadTimeout,
                roleClaimName,
                authorizationServerURL,
                allowedScopes,
                allowedRoles,
                trustMode);
    }

    /**
     * Returns a TimeDuration for the given nullable value (in seconds).
     * If the value is null, returns the provided default. If the value is zero or negative, returns disabled.
     */
    private TimeDuration getTimeDuration(final BigDecimal value, final TimeDuration defaultValue) {
        // Null means the schema left the value unset, so the global setting applies; for example,
        // a null allowed_age yields globalAllowedAge.
        if (value == null) {
            return defaultValue;
        }
        // longValue drops any fraction, so 1.9 becomes 1 second while 0.5 becomes 0 and disables
        // the check. Likewise -3 disables it, and 30 gives 30 seconds.
        long specifiedLongValue = value.longValue();
        if (specifiedLongValue <= 0) {
            return TimeDuration.disabled();
        } else {
            // Same truncated value as specifiedLongValue, interpreted as seconds.
            TimeDuration specifiedValue = new TimeDuration(value.longValue(), TimeUnit.SECONDS);
            return specifiedValue;
        }
    }
}
