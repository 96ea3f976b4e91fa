package oracle.dbtools.http.remote.validate;

import com.github.benmanes.caffeine.cache.Cache;

import jakarta.inject.Inject;

import java.util.Map;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The answers of the remote validation link, one cache per host: for each set of the link's
 * parameter values that the host's requests gave, whether the link accepted them.
 */
@Provides
@ApplicationScoped
public class RemoteHostValidationCaches {
    private final CacheConfigurations.CacheConfiguration configuration;
    /**
     * The outer key is the server name and the inner key is the link's parameter values. Both
     * levels are built from the same configuration, so its limits apply per host and to the number
     * of hosts.
     */
    private final Cache<String, Cache<Map<String, String>, Boolean>> hosts;

    @Inject
    RemoteHostValidationCaches(final CacheConfigurations caches) {
        this.configuration = caches.remoteHostValidations();
        this.hosts = configuration.caffeineCacheBuilder().build();
    }

    /**
     * @param host the host a request was made to
     * @return the answers for that host, by the link's parameter values
     */
    public Cache<Map<String, String>, Boolean> cache(final String host) {
        // Caffeine computes the missing entry atomically, so concurrent first requests for a host
        // share one inner cache.
        return hosts.get(host, h -> configuration.caffeineCacheBuilder().build());
    }
}
