/*
 * Builds a pool-level JWTProfile from configuration values each time call() runs. The constructors
 * only store settings. The injected constructor also keeps an optional database connection and
 * fixes the JWK URL trust mode once: STRICT_SCHEMA when the configuration context reports OCI,
 * ADMIN_CONTROLLED otherwise or with no context. call() resolves the allowed scopes and roles,
 * then parses the JWK URL and validates it under that mode. It normalizes the authorization server
 * URL and hands everything to the JWTProfile constructor, which applies its own argument checks.
 * The other constructors delegate with null log, context and connection, so they always get
 * ADMIN_CONTROLLED.
 */
package oracle.dbtools.oauth.jwt.profile.pool;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URL;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class PoolJWTProfileLoader implements Callable<JWTProfile> {

    /**
     * The five global values are copied unchanged into every profile that call() builds.
     */
    private final TimeDuration globalAllowedSkew;

    private final TimeDuration globalAllowedAge;

    private final int globalJWKSMaxSize;

    private final TimeDuration globalJWKSConnectionTimeout;

    private final TimeDuration globalJWKSReadTimeout;

    private final String iss;

    private final String aud;

    /**
     * Kept as text and parsed only in call(), so a malformed value fails there, not during
     * construction.
     */
    private final String jwk_url;

    private final String role_claim_name;

    private final String authorizationServerURL;

    private final String configuredAllowedScopes;

    private final String configuredAllowedRoles;

    private final JWTProfile.JWKURLTrustMode jwkUrlTrustMode;

    /**
     * May be null; with schema override turned off in call() it is never queried.
     */
    private final Connection conn;

    private final Log log;

    /**
     * Leaves authorization server URL and both allow-lists null, and with no configuration context
     * the trust mode becomes ADMIN_CONTROLLED.
     */
    public PoolJWTProfileLoader(@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
            @Named("security.jwt.allowed.age") TimeDuration allowedAge,
            @Named("security.jwks.size") int jwksMaxSize,
            @Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
            @Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
            @Named("security.jwt.profile.audience") String aud,
            @Named("security.jwt.profile.issuer") String iss,
            @Named("security.jwt.profile.jwk.url") String jwk_url,
            @Optional @Named("security.jwt.profile.role.claim.name") String role_claim_name) {
        this(null, null, null,
                allowedSkew,
                allowedAge,
                jwksMaxSize,
                jwksConnectionTimeout,
                jwksReadTimeout,
                aud,
                iss,
                jwk_url,
                role_claim_name,
                null,
                (String) null,
                null);
    }

    /**
     * Of the constructors besides the injected one, only this one forwards a configuration
     * context, so its trust mode follows that context while the allow-lists stay null.
     */
    PoolJWTProfileLoader(TimeDuration allowedSkew,
            TimeDuration allowedAge,
            int jwksMaxSize,
            TimeDuration jwksConnectionTimeout,
            TimeDuration jwksReadTimeout,
            String aud,
            String iss,
            String jwk_url,
            String role_claim_name,
            String authorizationServerURL,
            ConfigurationContext configurationContext) {
        this(null, configurationContext, null, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, aud, iss, jwk_url, role_claim_name, authorizationServerURL, (String) null, null);
    }

    /**
     * Same as the nine-argument constructor except that it also keeps the authorization server
     * URL.
     */
    public PoolJWTProfileLoader(@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
            @Named("security.jwt.allowed.age") TimeDuration allowedAge,
            @Named("security.jwks.size") int jwksMaxSize,
            @Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
            @Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
            @Named("security.jwt.profile.audience") String aud,
            @Named("security.jwt.profile.issuer") String iss,
            @Named("security.jwt.profile.jwk.url") String jwk_url,
            @Optional @Named("security.jwt.profile.role.claim.name") String role_claim_name,
            @Optional @Named("security.jwt.profile.authorization.server.url") String authorizationServerURL) {
        this(null, null, null,
                allowedSkew,
                allowedAge,
                jwksMaxSize,
                jwksConnectionTimeout,
                jwksReadTimeout,
                aud,
                iss,
                jwk_url,
                role_claim_name,
                authorizationServerURL,
                (String) null,
                null);
    }

    @Inject
    public PoolJWTProfileLoader(Log log,
            ConfigurationContext configurationContext,
            @Optional @Named("ords") Connection conn,
            @Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
            @Named("security.jwt.allowed.age") TimeDuration allowedAge,
            @Named("security.jwks.size") int jwksMaxSize,
            @Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
            @Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
            @Named("security.jwt.profile.audience") String aud,
            @Named("security.jwt.profile.issuer") String iss,
            @Named("security.jwt.profile.jwk.url") String jwk_url,
            @Optional @Named("security.jwt.profile.role.claim.name") String role_claim_name,
            @Optional @Named("security.jwt.profile.authorization.server.url") String authorizationServerURL,
            @Optional @Named("security.jwt.profile.allowed.scopes") String allowedScopes,
            @Optional @Named("security.jwt.profile.allowed.roles") String allowedRoles) {
        this.log = log;
        this.conn = conn;
        this.globalAllowedSkew = allowedSkew;
        this.globalAllowedAge = allowedAge;
        this.globalJWKSMaxSize = jwksMaxSize;
        this.globalJWKSConnectionTimeout = jwksConnectionTimeout;
        this.globalJWKSReadTimeout = jwksReadTimeout;
        this.aud = aud;
        this.iss = iss;
        this.jwk_url = jwk_url;
        this.role_claim_name = role_claim_name;
        this.authorizationServerURL = authorizationServerURL;
        this.configuredAllowedScopes = allowedScopes;
        this.configuredAllowedRoles = allowedRoles;
        // Decided once here, so every profile from this loader uses the same trust mode.
        this.jwkUrlTrustMode = trustMode(configurationContext);
    }

    @Override
    public JWTProfile call() throws Exception {
        // Passing false skips the database lookup, so each list comes only from the configured
        // string; an unset setting gives toList(null).
        final List<String> allowedScopes = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log,
                "security.jwt.profile.allowed.scopes", configuredAllowedScopes, false);
        final List<String> allowedRoles = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log,
                "security.jwt.profile.allowed.roles", configuredAllowedRoles, false);

        // Parsed on every call, so a bad URL raises MalformedURLException from call() each time.
        final URL jwkURL = new URL(jwk_url);
        if (jwkUrlTrustMode == JWTProfile.JWKURLTrustMode.STRICT_SCHEMA) {
            JWKURLValidator.validateConfiguredJWKURL(jwkURL);
        } else {
            JWKURLValidator.validateAdminConfiguredJWKURL(jwkURL);
        }

        // The authorization server URL is normalized in both trust modes, and the mode is also
        // stored in the profile for later readers.
        return new JWTProfile(jwkURL, iss, aud, globalAllowedSkew, globalAllowedAge, globalJWKSMaxSize,
                globalJWKSConnectionTimeout, globalJWKSReadTimeout, role_claim_name,
                JWKURLValidator.normalizeConfiguredAdminAuthorizationServerURL(authorizationServerURL), allowedScopes,
                allowedRoles, jwkUrlTrustMode);
    }

    /**
     * For example, an OCI context gives STRICT_SCHEMA, while a null context or a non-OCI one gives
     * ADMIN_CONTROLLED.
     */
    private static JWTProfile.JWKURLTrustMode trustMode(final ConfigurationContext configurationContext) {
        return configurationContext != null && configurationContext.isOCI()
                ? JWTProfile.JWKURLTrustMode.STRICT_SCHEMA
                : JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED;
    }

}
