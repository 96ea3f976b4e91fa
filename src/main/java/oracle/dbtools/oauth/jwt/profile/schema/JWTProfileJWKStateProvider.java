package oracle.dbtools.oauth.jwt.profile.schema;

import jakarta.inject.Inject;

import java.util.Optional;

import oracle.dbtools.oauth.jwt.common.JWKIdentifier;
import oracle.dbtools.oauth.jwt.common.JWKState;
import oracle.dbtools.oauth.jwt.common.JWKStateCache;
import oracle.dbtools.oauth.jwt.common.JWKStateProvider;
import oracle.dbtools.oauth.jwt.schema.JWKStateLoader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The key state of the schema a request is mapped to, cached per target. A key the cached state
 * lacks may have been rotated in since, so the state is refreshed before the key is given up.
 */
@Provides
public class JWTProfileJWKStateProvider implements JWKStateProvider {
    private final JWKStateCache jwkStateCache;
    private final JWKStateLoader jwkStateLoader;
    private final URLMappingTargetIdentifier target;

    @Inject
    public JWTProfileJWKStateProvider(final JWKStateCache jwkStateCache, final JWKStateLoader jwkStateLoader,
            final URLMappingTargetIdentifier target) {
        this.jwkStateCache = jwkStateCache;
        this.jwkStateLoader = jwkStateLoader;
        this.target = target;
    }

    @Override
    public Optional<JWKState> get(final JWKIdentifier jwkIdentifier) {
        // The cached state is used while it holds the key. A miss forces one refresh, which picks
        // up keys rotated in since the last load.
        final Optional<JWKState> state = jwkStateCache.get(target, jwkStateLoader);
        if (state.isPresent() && state.get().hasJWK(jwkIdentifier)) {
            return state;
        }
        // The refreshed state is returned only if it now holds the key. Otherwise the result is
        // empty and the caller gives up on the key.
        return jwkStateCache.refresh(target, jwkStateLoader).filter(refreshed -> refreshed.hasJWK(jwkIdentifier));
    }

    @Override
    public void refreshJWKState() {
        // Refreshes unconditionally and discards the returned state.
        jwkStateCache.refresh(target, jwkStateLoader);
    }
}
