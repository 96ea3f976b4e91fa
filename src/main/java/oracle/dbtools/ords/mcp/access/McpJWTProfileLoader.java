/*
 * Builds the JWT profile used to check MCP tokens from injected security settings. The constructor
 * stores the general JWT age and skew limits and the key-set size and timeout limits. It also
 * stores the MCP issuer, audience, key URL and optional role claim name. Each call parses and
 * validates the key URL and returns a new profile in admin-controlled trust mode.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URL;
import java.util.concurrent.Callable;

import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class McpJWTProfileLoader implements Callable<JWTProfile> {

    @Inject
    public McpJWTProfileLoader(
            @Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
            @Named("security.jwt.allowed.age") TimeDuration allowedAge,
            @Named("security.jwks.size") int jwksMaxSize,
            @Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
            @Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
            @Named("mcp.security.jwt.profile.audience") String aud,
            @Named("mcp.security.jwt.profile.issuer") String iss,
            @Named("mcp.security.jwt.profile.jwk.url") String jwkUrl,
            @Optional @Named("mcp.security.jwt.profile.role.claim.name") String roleClaimName) {
        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
        this.jwksMaxSize = jwksMaxSize;
        this.jwksConnectionTimeout = jwksConnectionTimeout;
        this.jwksReadTimeout = jwksReadTimeout;
        this.aud = aud;
        this.iss = iss;
        this.jwkUrl = jwkUrl;
        // Blank becomes null, so a setting of spaces alone is treated exactly like an absent one
        // when the profile is built and when cache keys built from it are compared.
        this.roleClaimName = roleClaimName == null || roleClaimName.isBlank() ? null : roleClaimName;
    }

    @Override
    public JWTProfile call() throws Exception {
        // The URL is parsed on each call rather than in the constructor, so a malformed value
        // surfaces as an exception from call; the key-state provider logs such an exception and
        // returns empty.
        URL parsedJwkUrl = new URL(jwkUrl);
        JWKURLValidator.validateAdminConfiguredJWKURL(parsedJwkUrl);
        // The profile is marked ADMIN_CONTROLLED, which matches the admin-configured URL
        // validation made just before.
        return new JWTProfile(parsedJwkUrl, iss, aud, allowedSkew, allowedAge,
                jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout,
                roleClaimName, null, null, JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED);
    }

    private final TimeDuration allowedSkew;
    private final TimeDuration allowedAge;
    private final int jwksMaxSize;
    private final TimeDuration jwksConnectionTimeout;
    private final TimeDuration jwksReadTimeout;
    private final String aud;
    private final String iss;
    private final String jwkUrl;
    private final String roleClaimName;
}
