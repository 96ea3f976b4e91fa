/*
 * Supplies JSON Web Key state for MCP token checks from a shared cache keyed by the JWT profile.
 * Each lookup loads the profile and builds a cache key from its issuer, audience, key URL and role
 * claim name. It then asks the cache for state through a loader bound to that same profile. When
 * the cached keys lack the requested key, the cache is refreshed once before the lookup gives up.
 * Failures to load the profile are logged at info level and become an empty result rather than an
 * exception.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.dbtools.oauth.jwt.common.AbstractJWKStateLoader;
import oracle.dbtools.oauth.jwt.common.JWKIdentifier;
import oracle.dbtools.oauth.jwt.common.JWKState;
import oracle.dbtools.oauth.jwt.common.JWKStateCache;
import oracle.dbtools.oauth.jwt.common.JWKStateProvider;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides
@ApplicationScoped
public class McpJWKStateProvider implements JWKStateProvider {

    @Inject
    public McpJWKStateProvider(JWKStateCache jwkStateCache, McpJWTProfileLoader profileLoader, Log log) {
        this.jwkStateCache = Objects.requireNonNull(jwkStateCache, "jwkStateCache");
        this.profileLoader = Objects.requireNonNull(profileLoader, "profileLoader");
        this.log = Objects.requireNonNull(log, "log");
    }

    @Override
    public Optional<JWKState> get(JWKIdentifier jwkIdentifier) {
        if (jwkIdentifier == null) {
            // A null identifier is a caller error, so it throws, unlike a profile failure, which
            // returns empty.
            throw new IllegalArgumentException(McpMessages.from("MCP_JWK_IDENTIFIER_REQUIRED").toString());
        }
        JWTProfile currentProfile;
        try {
            // Any exception here, such as a malformed key URL, ends in an empty result after
            // logging.
            currentProfile = profileLoader.call();
        } catch (Exception e) {
            log.info(e);
            return Optional.empty();
        }
        URLMappingTargetIdentifier targetIdentifier = new McpJWTProfileTargetIdentifier(currentProfile);
        McpJWKStateLoader stateLoader = new McpJWKStateLoader(currentProfile, log);
        Optional<JWKState> state = jwkStateCache.get(targetIdentifier, stateLoader);
        if (state.isEmpty()) {
            return Optional.empty();
        }
        // A hit returns the cached state as it is. Only a miss on this identifier triggers a
        // refresh, so each lookup costs at most one refresh.
        if (state.get().hasJWK(jwkIdentifier)) {
            return state;
        }
        // The key may have been rotated since the cached state was loaded
        Optional<JWKState> refreshed = jwkStateCache.refresh(targetIdentifier, stateLoader);
        // If the refreshed state still lacks the key, the result is empty rather than the older
        // state.
        return refreshed.isPresent() && refreshed.get().hasJWK(jwkIdentifier) ? refreshed : Optional.empty();
    }

    @Override
    public void refreshJWKState() {
        try {
            JWTProfile currentProfile = profileLoader.call();
            jwkStateCache.refresh(new McpJWTProfileTargetIdentifier(currentProfile),
                    new McpJWKStateLoader(currentProfile, log));
        } catch (Exception e) {
            log.info(e);
        }
    }

    private final JWKStateCache jwkStateCache;
    private final McpJWTProfileLoader profileLoader;
    private final Log log;

    private static final class McpJWKStateLoader extends AbstractJWKStateLoader<Callable<JWTProfile>> {
        private McpJWKStateLoader(JWTProfile currentProfile, Log log) {
            // The loader always yields the profile captured here, so the state it loads matches
            // the cache key built from the same profile.
            super(() -> currentProfile, log);
        }
    }

    /**
     * Two identifiers are equal only when all four profile fields match, so profiles that differ
     * only in role claim name get separate cache entries.
     */
    private static final class McpJWTProfileTargetIdentifier implements URLMappingTargetIdentifier {
        private McpJWTProfileTargetIdentifier(JWTProfile currentProfile) {
            Objects.requireNonNull(currentProfile, "currentProfile");
            this.issuer = currentProfile.getIssuer();
            this.audience = currentProfile.getAudience();
            this.jwkUrl = currentProfile.getJWKURL().toExternalForm();
            this.roleClaimName = currentProfile.getRoleClaimName();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof McpJWTProfileTargetIdentifier other)) {
                return false;
            }
            return Objects.equals(issuer, other.issuer)
                    && Objects.equals(audience, other.audience)
                    && Objects.equals(jwkUrl, other.jwkUrl)
                    && Objects.equals(roleClaimName, other.roleClaimName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(issuer, audience, jwkUrl, roleClaimName);
        }

        @Override
        public String poolIdentifier() {
            // Only the key URL goes into the pool identifier, so profiles that share a key URL
            // report the same pool identifier even when their cache keys differ.
            return "mcp:" + jwkUrl;
        }

        private final String issuer;
        private final String audience;
        private final String jwkUrl;
        private final String roleClaimName;
    }
}
