package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * The tenant mapping of a pool of a {@link JDBCPoolLocator}: its pluggable databases and schema
 * aliases below the pool's base path.
 */
public class JDBCTenantMapping extends DatabaseTenantMapping {
    private final JDBCPoolLocator locator;

    JDBCTenantMapping(final Log log, final JDBCPoolLocator locator, final DatabaseURLMapping mapping,
            final TenantMappingCacheFactory cacheFactory) {
        // The base mapping is keyed by the locator's id.
        super(log, locator.id(), mapping, true, cacheFactory);
        this.locator = locator;
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        return locator.tenant();
    }
}
