/*
 * Closes the pools of the older layout that have gone unused for longer than the idle timeout in
 * the shared defaults. On startup it reads that timeout and, if one is set, starts a single daemon
 * thread that keeps asking DatabasePools to close pools idle for longer than that. On shutdown it
 * stops the thread. Both calls are synchronized, so the executor field is set and cleared under
 * one lock.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Closes the pools of the older configuration layout that were not used for
 * {@code db.idlePoolTimeout} milliseconds; without that setting pools stay open until shutdown.
 */
@Provides
@ApplicationScoped
public class DatabasePoolDestroyer implements Lifecycle {
    /**
     * Caps the gap between checks, so a long timeout is still checked at least once a minute.
     */
    private static final long MAX_CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private final Log log;
    private final DatabasePools pools;
    private final DataSourceConfigurations confs;
    private ScheduledExecutorService executor;

    @Inject
    public DatabasePoolDestroyer(final Log log, final DatabasePools pools, final DataSourceConfigurations confs) {
        this.log = log;
        this.pools = pools;
        this.confs = confs;
    }

    @Override
    public synchronized void startup() {
        final SecureConfiguration defaults = confs.defaults();
        // With no defaults, or no timeout setting, nothing is scheduled and the executor stays
        // null.
        final String timeout = defaults == null ? null : defaults.get(DatabaseConstants.DB_IDLE_POOL_TIMEOUT);
        if (timeout == null) {
            return;
        }
        // A value that is not a whole number makes Long.parseLong throw NumberFormatException out
        // of startup.
        final long idle = Long.parseLong(timeout.trim());
        // For example, an idle of 300000 gives 60000 and an idle of 5000 gives 5000. An idle of 0
        // or less gives 1, because scheduleWithFixedDelay rejects a delay that is not positive.
        final long interval = Math.max(1, Math.min(idle, MAX_CHECK_INTERVAL));
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "DatabasePoolDestroyer");
            // A daemon thread does not keep the JVM running if shutdown is never called.
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the next check starts one interval after the previous check ends, so
        // checks never overlap.
        executor.scheduleWithFixedDelay(() -> pools.destroyIdle(Duration.ofMillis(idle)), interval, interval, TimeUnit.MILLISECONDS);
        log.fine("Pools idle for " + idle + " ms are closed");
    }

    @Override
    public synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts a check that is still running. Setting the field to null
            // makes a second shutdown do nothing.
            executor.shutdownNow();
            executor = null;
        }
    }
}
