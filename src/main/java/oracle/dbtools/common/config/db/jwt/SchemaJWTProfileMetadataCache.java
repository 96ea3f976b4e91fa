/*
 * Keeps loaded schema profiles per data source for a fixed time, and makes concurrent misses for
 * the same data source share one load. get reads the Guava cache first; on a miss,
 * loadSingleFlight registers a FutureTask in inFlightLoads. The first caller runs that task on its
 * own thread, and any other caller for the same identity blocks on the same future. Present
 * profiles are cached after loading, while absent results are returned but not cached, so the next
 * get queries again. The loader is passed in on each call and is not kept.
 */
package oracle.dbtools.common.config.db.jwt;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Cache of the {@link SchemaJWTProfileMetadata} associated to the dedicated schemas of the
 * database connections.
 *
 */
@Provides
@ApplicationScoped
public class SchemaJWTProfileMetadataCache {

    public SchemaJWTProfileMetadataCache() {
        // Defaults to a five-minute lifetime measured with System.nanoTime.
        this(PROFILE_TTL, System::nanoTime);
    }

    /**
     * This package-private constructor takes the lifetime and clock so that expiry can run on a
     * supplied tick source. For example, a supplier that advances past the TTL makes the next get
     * reload.
     */
    SchemaJWTProfileMetadataCache(Duration profileTtl, LongSupplier nanoTime) {
        Objects.requireNonNull(profileTtl);
        Objects.requireNonNull(nanoTime);
        // Expiry counts from the put, not from the last read, so a profile that is read often
        // still reloads once the TTL has passed. Beyond 10000 entries, the cache evicts entries by
        // size.
        this.profiles = CacheBuilder.newBuilder().maximumSize(MAXIMUM_PROFILES)
                .expireAfterWrite(profileTtl.toNanos(), TimeUnit.NANOSECONDS).ticker(new Ticker() {

                    @Override
                    public long read() {
                        return nanoTime.getAsLong();
                    }
                }).build();
        this.inFlightLoads = new ConcurrentHashMap<>();
    }

    public SchemaJWTProfileMetadata get(DataSourceIdentifier identity, SchemaJWTProfileMetadataLoader profileLoader)
            throws SQLException {
        Objects.requireNonNull(identity);
        Objects.requireNonNull(profileLoader);
        // getIfPresent never starts a load; only the single-flight path below does.
        SchemaJWTProfileMetadata cached = profiles.getIfPresent(identity);
        if (cached != null) {
            return cached;
        }
        return loadSingleFlight(identity, profileLoader);
    }

    /**
     * Drops only the cached entry. A load already in flight is not cancelled, and it may put its
     * result back after this call.
     */
    public void invalidate(DataSourceIdentifier identity) {
        Objects.requireNonNull(identity);
        profiles.invalidate(identity);
    }

    private SchemaJWTProfileMetadata loadSingleFlight(DataSourceIdentifier identity,
            SchemaJWTProfileMetadataLoader profileLoader) throws SQLException {
        // A task is created on every miss but is run only if it wins the registration below.
        FutureTask<SchemaJWTProfileMetadata> newLoad = new FutureTask<>(() -> load(profileLoader));
        // putIfAbsent is atomic, so exactly one task per identity is registered at a time. Later
        // callers receive the existing future instead.
        Future<SchemaJWTProfileMetadata> load = inFlightLoads.putIfAbsent(identity, newLoad);
        Future<SchemaJWTProfileMetadata> selectedLoad = load == null ? newLoad : load;
        if (load == null) {
            // Runs on the caller's thread. FutureTask stores any exception, which then surfaces
            // from get() as ExecutionException.
            newLoad.run();
        }
        try {
            SchemaJWTProfileMetadata metadata = selectedLoad.get();
            if (!metadata.absent()) {
                profiles.put(identity, metadata);
            }
            return metadata;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an SQLException.
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while loading the schema JWT Profile", e);
        } catch (ExecutionException e) {
            // Unwraps the loader's failure so callers see the original SQLException or
            // RuntimeException, not the wrapper.
            Throwable failure = e.getCause();
            if (failure instanceof SQLException) {
                throw (SQLException) failure;
            }
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            throw new IllegalStateException("Unable to load the schema JWT Profile", failure);
        } finally {
            // A waiter interrupted before completion leaves the entry in place. The two-argument
            // remove deletes it only if it still maps to this future, so a newer load registered
            // afterwards is not removed.
            if (selectedLoad.isDone()) {
                inFlightLoads.remove(identity, selectedLoad);
            }
        }
    }

    private static SchemaJWTProfileMetadata load(SchemaJWTProfileMetadataLoader profileLoader) throws SQLException {
        return profileLoader.load();
    }

    private static final long MAXIMUM_PROFILES = 10000;

    private static final Duration PROFILE_TTL = Duration.ofMinutes(5);
    private final ConcurrentHashMap<DataSourceIdentifier, Future<SchemaJWTProfileMetadata>> inFlightLoads;
    private final Cache<DataSourceIdentifier, SchemaJWTProfileMetadata> profiles;
}
