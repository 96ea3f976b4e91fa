package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The pools of the pool locators, one per pool identifier, built on first use and built again
 * when the locator's configuration changes; all are closed at shutdown.
 */
@Provides({JDBCPoolCache.class, Lifecycle.class})
@ApplicationScoped
public class JDBCPoolCache implements Lifecycle {
    private final Log log;
    private final Clock clock;
    private final ConfiguredPoolDataSourceImplLoader loader;
    // pools holds the live pool for each identifier. built records the last outcome, valid or not,
    // for cached().
    private final Map<DataSourceIdentifier, DatabasePool> pools = new ConcurrentHashMap<>();
    private final Map<DataSourceIdentifier, MaybeValid<JDBCPool>> built = new ConcurrentHashMap<>();

    @Inject
    public JDBCPoolCache(final Log log, final Clock clock, final ConfiguredPoolDataSourceImplLoader loader) {
        this.log = log;
        this.clock = clock;
        this.loader = loader;
    }

    /**
     * The pool of a locator
     * @param locator the locator
     * @return the pool, adjusted by the locator's filter
     * @throws ConnectionPoolException if the pool cannot be built
     */
    public JDBCPool pool(final JDBCPoolLocator locator) throws ConnectionPoolException {
        // Formed on every call, so a change in the locator's configuration shows up in the
        // comparison below.
        final DatabasePoolConfiguration conf = DatabasePoolConfiguration.builder(locator.id()).conf(locator.conf()).build();
        // Replaced pools are collected here and closed after compute returns, not inside it, so
        // closing never runs while the map holds that key.
        final List<DatabasePool> replaced = new ArrayList<>(1);
        final DatabasePool pool;
        try {
            pool = pools.compute(locator.id(), (id, existing) -> {
                // An equal configuration keeps the existing pool. Any change loads a new one and
                // retires the old.
                if (existing != null && existing.conf().equals(conf)) {
                    return existing;
                }
                if (existing != null) {
                    replaced.add(existing);
                }
                return loader.load(conf);
            });
        } catch (final RuntimeException e) {
            // The failure is recorded so cached() reports it, then rethrown.
            built.put(locator.id(), MaybeValid.invalid(clock, JDBCPool.class, e));
            throw e;
        } finally {
            replaced.forEach(this::close);
        }
        // The tenant starts null, and the locator's filter may set it. Each call returns a new
        // wrapper over the same shared pool.
        final JDBCPool jdbcPool = locator.poolFilter().apply(new JDBCPoolImpl(log, pool, null));
        // A successful result replaces any earlier failure.
        built.put(locator.id(), MaybeValid.valid(clock, jdbcPool));
        return jdbcPool;
    }

    /**
     * What came of the last build of a pool
     * @param id the pool
     * @return the pool, or why it could not be built; null when it was not built yet
     */
    public MaybeValid<JDBCPool> cached(final DataSourceIdentifier id) {
        // Never builds anything. Null for a pool never asked for, or removed at shutdown.
        return built.get(id);
    }

    /**
     * Whether a locator's pool can be built
     * @param locator the locator
     * @return the pool, or why it cannot be built
     */
    public MaybeValid<JDBCPool> poolValidity(final JDBCPoolLocator locator) {
        try {
            // Builds just as pool() does, so checking validity also creates or replaces the pool.
            return MaybeValid.valid(clock, pool(locator));
        } catch (final RuntimeException e) {
            // Failures come back as an invalid result instead of an exception.
            return MaybeValid.invalid(clock, JDBCPool.class, e);
        }
    }

    /**
     * @return the clock validity is timed with
     */
    public Clock clock() {
        return clock;
    }

    @Override
    public void startup() {
        // pools are built on first use
    }

    @Override
    public void shutdown() {
        // Works from a snapshot of the keys while removing entries.
        for (final DataSourceIdentifier id : new ArrayList<>(pools.keySet())) {
            // remove gives null when the pool is already gone, hence the check below.
            final DatabasePool pool = pools.remove(id);
            built.remove(id);
            if (pool != null) {
                close(pool);
            }
        }
    }

    private void close(final DatabasePool pool) {
        // Only AutoCloseable pools are closed. Others are just dropped. A failed close is logged
        // and the loop goes on.
        if (pool instanceof AutoCloseable) {
            try {
                ((AutoCloseable) pool).close();
            } catch (final Exception e) {
                // e.g. a pool no connection was ever borrowed from, so never started
                log.fine(e);
            }
        }
    }
}
