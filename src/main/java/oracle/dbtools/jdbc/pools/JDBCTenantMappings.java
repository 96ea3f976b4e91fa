package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * Makes the tenant mappings of pool locators: the requests of a mapper go to the locator's pool,
 * reached through the {@link JDBCPoolCache}.
 */
@Provides
@ApplicationScoped
public class JDBCTenantMappings {
    private final Log log;
    private final JDBCPoolCache pools;
    private final DatabaseURLMappingsProvider mappings;
    private final TenantMappingCacheFactory cacheFactory;

    @Inject
    public JDBCTenantMappings(final Log log, final JDBCPoolCache pools, final DatabaseURLMappingsProvider mappings,
            final TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        this.pools = pools;
        this.mappings = mappings;
        this.cacheFactory = cacheFactory;
    }

    /**
     * @param mapper the requests
     * @param locator the pool
     * @return the mapping of the requests to the pool
     */
    public JDBCTenantMapping mapping(final RequestMapper mapper, final JDBCPoolLocator locator) {
        // The schema target reaches the pool through the pool cache by way of the locator, rather
        // than through a pool held here; the locator's id names the target.
        final JDBCSchemaTarget target = JDBCSchemaTarget.schemaTarget(log, JDBCPoolResolver.of(pools, locator), locator.id());
        // Each call builds a new mapping and nothing here keeps it, so mapping the same locator
        // twice gives two separate mappings.
        return new JDBCTenantMapping(log, locator, mappings.mapping(mapper, target), cacheFactory);
    }
}
