package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The pools of the older configuration layout, one per pool, container and service, created on first
 * use and rebuilt when their configuration changes; all are closed at shutdown.
 */
@Provides({DatabasePools.class, DataSourceProvider.class, DatabasePoolConfigurations.class})
@ApplicationScoped
public class DatabasePools implements DataSourceProvider, DatabasePoolConfigurations, Lifecycle {
    private final Log log;
    private final DataSourceConfigurations confs;
    private final ConfiguredPoolDataSourceImplLoader loader;
    // Keyed by poolIdentifier() of the requested id, so every identifier reducing to the same key
    // shares one pool.
    private final Map<DataSourceIdentifier, RefreshableDatabasePool> pools = new ConcurrentHashMap<>();

    @Inject
    public DatabasePools(final Log log, final DataSourceConfigurations confs, final ConfiguredPoolDataSourceImplLoader loader) {
        this.log = log;
        this.confs = confs;
        this.loader = loader;
    }

    @Override
    public DatabasePool dataSource(final DataSourceIdentifier id) throws SQLException {
        final DataSourceIdentifier poolId = id.poolIdentifier();
        try {
            // At most one pool is built per key, even under concurrent first use. A failing create
            // leaves no entry, so the next call tries again. create must not change this map while
            // it runs.
            return pools.computeIfAbsent(poolId, this::create);
        } catch (ConnectionPoolException e) {
            // a pool failing with a cause from the database reports that cause to the caller
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public MaybeValid<DataSourceIdentifier> validity(final DataSourceIdentifier id) {
        // An unconfigured pool is reported as not present without attempting to build it.
        if (confs.conf(id.poolIdentifier()) == null) {
            return MaybeValid.notPresent();
        }
        try {
            // Valid means the pool exists or could be built now; a build failure becomes invalid
            // rather than an exception.
            dataSource(id);
            return MaybeValid.valid(id);
        } catch (SQLException | RuntimeException e) {
            return MaybeValid.invalid(e);
        }
    }

    @Override
    public DatabasePoolConfiguration conf(final DataSourceIdentifier id) {
        // The configuration is read anew on every call, stamped with the current time.
        final SecureConfiguration conf = confs.conf(id);
        if (conf == null) {
            throw ConnectionPoolExceptions.configuration(id, null, new IllegalStateException("The pool: " + id + " is not configured"));
        }
        return DatabasePoolConfiguration.builder(id).conf(conf).build();
    }

    @Override
    public void startup() {
        // pools are created on first use
    }

    @Override
    public void shutdown() {
        for (final RefreshableDatabasePool pool : pools.values()) {
            pool.close();
        }
        pools.clear();
    }

    /**
     * Close the pools no connection was borrowed from for a time
     * @param idle the time
     */
    void destroyIdle(final Duration idle) {
        // Example: an idle time of 5 minutes closes every pool last used more than 5 minutes ago.
        final Instant limit = Instant.now().minus(idle);
        for (final Map.Entry<DataSourceIdentifier, RefreshableDatabasePool> e : pools.entrySet()) {
            // remove(key, value) succeeds only while this same pool is still mapped, so a pool
            // already removed by refresh is not closed twice. Removing before closing lets new
            // callers build a fresh pool instead of getting a closed one.
            if (e.getValue().lastUsed().isBefore(limit) && pools.remove(e.getKey(), e.getValue())) {
                log.fine("Closing the idle pool of: " + e.getKey());
                e.getValue().close();
            }
        }
    }

    /**
     * Close the pools whose configuration changed; each is built again, from its new
     * configuration, on its next use
     * @param ids the changed pools, or null when the shared configuration changed and all did
     */
    void refresh(final List<DataSourceIdentifier> ids) {
        for (final Map.Entry<DataSourceIdentifier, RefreshableDatabasePool> e : pools.entrySet()) {
            // The key is reduced to pool name and type, so one changed pool file matches all of
            // that pool's container and service entries.
            final DataSourceIdentifier pool = DataSourceIdentifier.builder(e.getKey().pool()).poolType(e.getKey().poolType()).build();
            if ((ids == null || ids.contains(pool)) && pools.remove(e.getKey(), e.getValue())) {
                log.fine("Closing the pool of: " + e.getKey() + ", its configuration changed");
                e.getValue().close();
            }
        }
    }

    private RefreshableDatabasePool create(final DataSourceIdentifier id) {
        // The supplier rereads the configuration, so the pool can be rebuilt from current
        // settings. conf throws when the pool is not configured, and the exception leaves
        // computeIfAbsent with no entry created.
        final RefreshablePoolDataSource pool = new RefreshablePoolDataSource(log, Clock.systemUTC(), loader.load(conf(id)),
                () -> conf(id), loader);
        log.fine("Created the pool of: " + id);
        return new RefreshableDatabasePool(log, pool);
    }
}
