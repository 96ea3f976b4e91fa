/*
 * Holds the fixed settings for validating JWTs under one profile: the JWK set URL, the expected
 * issuer and audience, the clock skew and age limits, the JWKS fetch limits and size, and optional
 * role, scope and authorization server settings. Every constructor ends in the thirteen-argument
 * one, which checks the required values first and only then assigns the fields. The shorter
 * constructors pass null for the optional settings they lack. Unless a trust mode is passed in,
 * they use STRICT_SCHEMA. The three that take only URL, issuer and audience (plus names) add
 * AuthSettings defaults and a JWKS size of 100000. The getters return the stored references
 * unchanged.
 */
package oracle.dbtools.oauth.jwt.profile.common;

import java.net.URL;
import java.util.List;

import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.conf.TimeDuration;

public class JWTProfile {

    /**
     * Chooses how the JWK URL is checked: PoolJWTProfileLoader calls validateConfiguredJWKURL for
     * STRICT_SCHEMA and validateAdminConfiguredJWKURL for ADMIN_CONTROLLED.
     */
    public enum JWKURLTrustMode {
        STRICT_SCHEMA,
        ADMIN_CONTROLLED
    }

    private final URL jwkURL;
    private final String audience;
    private final String issuer;
    private final TimeDuration allowedSkew;
    private final TimeDuration allowedAge;
    /**
     * Checked against the bounds 0 and Integer.MAX_VALUE before it is stored.
     */
    private final int jwksMaxSize;
    private final TimeDuration jwksConnectionTimeout;
    private final TimeDuration jwksReadTimeout;
    private final JWKURLTrustMode jwkURLTrustMode;

    /**
     * The four optional settings below are not checked and stay null when a shorter constructor is
     * used.
     */
    private final String roleClaimName;
    private final String authorizationServerURL;
    private final List<String> allowedScopes;
    private final List<String> allowedRoles;

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final TimeDuration allowedSkew, final TimeDuration allowedAge, final int jwksMaxSize, final TimeDuration jwksConnectionTimeout, final TimeDuration jwksReadTimeout) {
        // Leaves role claim, authorization server URL, scopes and roles null and uses strict trust
        // mode.
        this(jwkURL, issuer, audience, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, null, null, null, null, JWKURLTrustMode.STRICT_SCHEMA);
    }

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final TimeDuration allowedSkew, final TimeDuration allowedAge, final int jwksMaxSize, final TimeDuration jwksConnectionTimeout, final TimeDuration jwksReadTimeout, final String roleClaimName) {
        this(jwkURL, issuer, audience, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, roleClaimName, null, null, null, JWKURLTrustMode.STRICT_SCHEMA);
    }

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final TimeDuration allowedSkew, final TimeDuration allowedAge, final int jwksMaxSize, final TimeDuration jwksConnectionTimeout, final TimeDuration jwksReadTimeout, final String roleClaimName, final String authorizationServerURL) {
        this(jwkURL, issuer, audience, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, roleClaimName, authorizationServerURL, null, null, JWKURLTrustMode.STRICT_SCHEMA);
    }

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final TimeDuration allowedSkew, final TimeDuration allowedAge, final int jwksMaxSize, final TimeDuration jwksConnectionTimeout, final TimeDuration jwksReadTimeout, final String roleClaimName, final List<String> allowedScopes, final List<String> allowedRoles, final JWKURLTrustMode jwkURLTrustMode) {
        // Passes a null authorization server URL but keeps the caller's scopes, roles and trust
        // mode.
        this(jwkURL, issuer, audience, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, roleClaimName, null, allowedScopes, allowedRoles, jwkURLTrustMode);
    }

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final TimeDuration allowedSkew, final TimeDuration allowedAge, final int jwksMaxSize, final TimeDuration jwksConnectionTimeout, final TimeDuration jwksReadTimeout, final String roleClaimName, final String authorizationServerURL, final List<String> allowedScopes, final List<String> allowedRoles, final JWKURLTrustMode jwkURLTrustMode) {
        // All checks run before any assignment, so a rejected argument leaves no partly filled
        // profile behind.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(issuer, audience);
        // The two time limits and both JWKS timeouts must be non-null; unlike issuer and audience
        // they have no emptiness test.
        IllegalArgumentChecker.ifNullThrowIAE(allowedSkew, allowedAge, jwksConnectionTimeout, jwksReadTimeout);
        IllegalArgumentChecker.ifNullThrowIAE(jwkURLTrustMode);

        IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
        IllegalArgumentChecker.ifOutsideBoundsThrowIAE(jwksMaxSize, 0, Integer.MAX_VALUE);

        this.jwkURL = jwkURL;
        this.issuer = issuer;
        this.audience = audience;

        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
        this.jwksMaxSize = jwksMaxSize;

        this.jwksConnectionTimeout = jwksConnectionTimeout;
        this.jwksReadTimeout = jwksReadTimeout;
        this.roleClaimName = roleClaimName;
        this.authorizationServerURL = authorizationServerURL;
        // Both lists are kept by reference, so a caller that later changes its list changes what
        // getAllowedScopes and getAllowedRoles return.
        this.allowedScopes = allowedScopes;
        this.allowedRoles = allowedRoles;
        this.jwkURLTrustMode = jwkURLTrustMode;
    }

    /**
     * Fills skew, age and both JWKS timeouts from AuthSettings defaults, sets a JWKS size of
     * 100000 and leaves all optional settings null.
     */
    public JWTProfile(final URL jwkURL, final String issuer, final String audience) {
        this(jwkURL, issuer, audience,
                AuthSettings.DEFAULT_JWT_ALLOWED_SKEW,
                AuthSettings.DEFAULT_JWT_ALLOWED_AGE,
                100000,
                AuthSettings.DEFAULT_JWKS_CONNECTION_TIMEOUT,
                AuthSettings.DEFAULT_JWKS_READ_TIMEOUT,
                (String) null,
                null,
                null,
                null,
                JWKURLTrustMode.STRICT_SCHEMA);
    }

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final String roleClaimName) {
        this(jwkURL, issuer, audience,
                AuthSettings.DEFAULT_JWT_ALLOWED_SKEW,
                AuthSettings.DEFAULT_JWT_ALLOWED_AGE,
                100000,
                AuthSettings.DEFAULT_JWKS_CONNECTION_TIMEOUT,
                AuthSettings.DEFAULT_JWKS_READ_TIMEOUT,
                roleClaimName,
                null,
                null,
                null,
                JWKURLTrustMode.STRICT_SCHEMA);
    }

    public JWTProfile(final URL jwkURL, final String issuer, final String audience, final String roleClaimName, final String authorizationServerURL) {
        this(jwkURL, issuer, audience,
                AuthSettings.DEFAULT_JWT_ALLOWED_SKEW,
                AuthSettings.DEFAULT_JWT_ALLOWED_AGE,
                100000,
                AuthSettings.DEFAULT_JWKS_CONNECTION_TIMEOUT,
                AuthSettings.DEFAULT_JWKS_READ_TIMEOUT,
                roleClaimName,
                authorizationServerURL,
                null,
                null,
                JWKURLTrustMode.STRICT_SCHEMA);
    }

    public TimeDuration getJWKSReadTimeout() {
        return jwksReadTimeout;
    }

    public TimeDuration getJWKSConnectionTimeout() {
        return jwksConnectionTimeout;
    }

    public int getJWKSMaxSize() {
        return jwksMaxSize;
    }

    public TimeDuration getAllowedAge() {
        return allowedAge;
    }

    public TimeDuration getAllowedSkew() {
        return allowedSkew;
    }

    public String getAudience() {
        return audience;
    }

    public String getIssuer() {
        return issuer;
    }

    public URL getJWKURL() {
        return jwkURL;
    }

    public JWKURLTrustMode getJWKURLTrustMode() {
        return jwkURLTrustMode;
    }

    public String getRoleClaimName() {
        return roleClaimName;
    }

    public String getAuthorizationServerURL() {
        return authorizationServerURL;
    }

    /**
     * Null for profiles built by any constructor that takes no scope list.
     */
    public List<String> getAllowedScopes() {
        return allowedScopes;
    }

    public List<String> getAllowedRoles() {
        return allowedRoles;
    }

}
