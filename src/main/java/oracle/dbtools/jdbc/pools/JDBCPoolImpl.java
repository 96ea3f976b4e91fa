/*
 * Wraps a configured pool data source, through PoolDataSourceThunk, as a JDBCPool that may name a
 * tenant; modify() builds copies over the same delegate with their own tenant.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.config.db.PoolDataSourceThunk;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link JDBCPool} over a pool built from a configuration; its copies share that pool.
 */
final class JDBCPoolImpl extends PoolDataSourceThunk implements JDBCPool {
    private final Log log;
    /**
     * Null when the pool names no tenant; tenant() then returns empty.
     */
    private final TenantIdentifier tenant;

    JDBCPoolImpl(final Log log, final ConfiguredPoolDataSource pool, final TenantIdentifier tenant) {
        super(log, pool);
        this.log = log;
        this.tenant = tenant;
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        return Optional.ofNullable(tenant);
    }

    @Override
    public Builder modify() {
        return new Builder() {
            // Starts from this pool's tenant, so calling build() without tenant(...) gives a copy
            // serving the same tenant.
            private TenantIdentifier modifiedTenant = tenant;

            @Override
            public Builder tenant(final TenantIdentifier tenant) {
                this.modifiedTenant = tenant;
                return this;
            }

            @Override
            public JDBCPool build() {
                // Hands the copy this pool's delegate, so copies share its connections.
                return new JDBCPoolImpl(log, delegate(), modifiedTenant);
            }
        };
    }

    @Override
    public String toString() {
        // Leaves out the tenant part when there is none.
        return "JDBCPool [" + id() + (tenant == null ? "" : ", tenant=" + tenant) + "]";
    }
}
