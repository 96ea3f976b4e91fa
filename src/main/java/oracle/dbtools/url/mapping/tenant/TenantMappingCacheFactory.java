package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the caches the tenant mappings keep their mappings in.
 */
@Provides
@ApplicationScoped
public class TenantMappingCacheFactory {

    @Inject
    public TenantMappingCacheFactory() {
    }

    /**
     * @param <K> the key type
     * @param <V> the mapping type
     * @param loader loads the mapping of a key
     * @return an empty cache
     */
    public <K, V> TenantMappingCache<K, V> getTenantMappingCache(final TenantMappingCache.Loader<K, V> loader) {
        // Each call builds a new cache bound to the given loader, so two callers never share
        // entries through this factory.
        return new TenantMappingCache<>(loader);
    }
}
