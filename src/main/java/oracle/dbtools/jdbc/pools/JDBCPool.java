package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * The connection pool of a {@link JDBCPoolLocator}'s configuration.
 */
public interface JDBCPool extends ConfiguredPoolDataSource {
    /**
     * @return the tenant the pool serves, empty when it names none
     */
    Optional<TenantIdentifier> tenant();

    /**
     * Start a copy of this pool, sharing its connections
     * @return the builder
     */
    Builder modify();

    /**
     * Builds a copy of a {@link JDBCPool}.
     */
    interface Builder {
        /**
         * @param tenant the tenant the pool serves
         * @return this builder
         */
        Builder tenant(TenantIdentifier tenant);

        /**
         * The copy keeps the original's tenant unless tenant was called, and shares the original's
         * underlying pool.
         */
        JDBCPool build();
    }
}
