package oracle.dbtools.oauth.jwt.common;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The key states of the targets (a pool, a schema, the MCP profile), loaded on first use. A
 * refresh reloads a target's keys, but not more often than security.jwks.refresh.interval: a
 * younger state is kept. A load that fails keeps the state loaded before.
 */
@Provides
@ApplicationScoped
public class JWKStateCache {
    /**
     * There is one state per target. Two threads that miss the same target may both run the
     * loader, and the later put wins.
     */
    private final Map<URLMappingTargetIdentifier, JWKState> states = new ConcurrentHashMap<>();
    private final TimeDuration refreshInterval;
    private final Log log;

    @Inject
    public JWKStateCache(final Log log, @Optional @Named(AuthSettings.JWKS_MIN_INTERVAL) final TimeDuration refreshInterval) {
        this.log = log;
        // Without the setting, the default minimum interval applies.
        this.refreshInterval = refreshInterval == null ? AuthSettings.DEFAULT_JWKS_MIN_INTERVAL : refreshInterval;
    }

    /**
     * @param target the target whose keys are wanted.
     * @param loader loads the target's key state.
     * @return the key state, empty when it was never loaded and cannot be.
     */
    public java.util.Optional<JWKState> get(final URLMappingTargetIdentifier target, final Callable<JWKState> loader) {
        final JWKState state = states.get(target);
        // A cached state is returned whatever its age. Only refresh() reloads.
        return java.util.Optional.ofNullable(state != null ? state : load(target, loader, null));
    }

    /**
     * @param target the target whose keys are reloaded.
     * @param loader loads the target's key state.
     * @return the key state after the refresh, empty when there is none.
     */
    public java.util.Optional<JWKState> refresh(final URLMappingTargetIdentifier target, final Callable<JWKState> loader) {
        final JWKState state = states.get(target);
        // Example: with a 5 minute interval, a state 2 minutes old is returned without calling the
        // loader.
        if (state != null && state.age().toMillis() < refreshInterval.toMillis()) {
            return java.util.Optional.of(state);
        }
        return java.util.Optional.ofNullable(load(target, loader, state));
    }

    private JWKState load(final URLMappingTargetIdentifier target, final Callable<JWKState> loader, final JWKState previous) {
        try {
            // A loader that throws or returns null leaves the map untouched, so any earlier state
            // is kept.
            final JWKState loaded = loader.call();
            if (loaded != null) {
                states.put(target, loaded);
                return loaded;
            }
        } catch (Exception e) {
            log.fine("No JSON Web Key state for " + target.poolIdentifier() + ": " + e.getMessage());
        }
        // get() passes null as previous, so a first load that fails gives an empty result.
        return previous;
    }
}
