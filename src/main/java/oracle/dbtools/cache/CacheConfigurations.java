package oracle.dbtools.cache;

import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.cache.CacheBuilder;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The size and lifetime of each cache of the server.
 */
@Provides
@ApplicationScoped
public class CacheConfigurations {
    /**
     * Up to 5000 entries with an expiry of 0, which both builders treat as no age limit, so
     * entries leave only by size eviction.
     */
    private static final CacheConfiguration DISPATCHABLE_SERVLETS = new CacheConfiguration(5000, 0);
    /**
     * TimeUnit.HOURS.toSeconds(1) is 3600 seconds, so keys are dropped at most one hour after
     * being written.
     */
    private static final CacheConfiguration CRYPTO_KEYS = new CacheConfiguration(500, TimeUnit.HOURS.toSeconds(1));
    /**
     * TimeUnit.MINUTES.toSeconds(5) is 300 seconds, the lifetime shared by every remaining cache.
     */
    private static final CacheConfiguration PARS = new CacheConfiguration(5000, TimeUnit.MINUTES.toSeconds(5));
    private static final CacheConfiguration PRINCIPALS = new CacheConfiguration(5000, TimeUnit.MINUTES.toSeconds(5));
    private static final CacheConfiguration CATALOG = new CacheConfiguration(500, TimeUnit.MINUTES.toSeconds(5));
    private static final CacheConfiguration SCHEMA_PROPERTY_OVERRIDES = new CacheConfiguration(500, TimeUnit.MINUTES.toSeconds(5));
    private static final CacheConfiguration REMOTE_HOST_VALIDATIONS = new CacheConfiguration(500, TimeUnit.MINUTES.toSeconds(5));

    /** @return the cache of servlets chosen per request kind */
    public CacheConfiguration dispatchableServlets() { return DISPATCHABLE_SERVLETS; }

    /** @return the cache of crypto keys per pool and schema */
    public CacheConfiguration cryptoKeys() { return CRYPTO_KEYS; }

    /** @return the cache of pre-authenticated requests */
    public CacheConfiguration pars() { return PARS; }

    /** @return the cache of principals and role translations */
    public CacheConfiguration principals() { return PRINCIPALS; }

    /** @return the cache of metadata catalogs */
    public CacheConfiguration catalog() { return CATALOG; }

    /** @return the cache of schema property overrides */
    public CacheConfiguration schemaPropertyOverrides() { return SCHEMA_PROPERTY_OVERRIDES; }

    /** @return the caches of the remote validation link's answers, per host */
    public CacheConfiguration remoteHostValidations() { return REMOTE_HOST_VALIDATIONS; }

    /**
     * The bounds of one cache
     */
    public static final class CacheConfiguration {
        private final long maximumSize;
        private final long expireAfterWriteSeconds;

        /**
         * Package-private, so only this package defines bounds. Neither value is checked here;
         * maximumSize goes to the builder unchanged.
         */
        CacheConfiguration(long maximumSize, long expireAfterWriteSeconds) {
            this.maximumSize = maximumSize;
            this.expireAfterWriteSeconds = expireAfterWriteSeconds;
        }

        /**
         * A Guava cache builder with these bounds
         * @param <K> the key type
         * @param <V> the value type
         * @return the builder
         */
        @SuppressWarnings("unchecked")
        public <K, V> CacheBuilder<K, V> cacheBuilder() {
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().maximumSize(maximumSize);
            // Only a positive value sets expireAfterWrite, so zero or a negative value means no
            // age-based expiry.
            if (expireAfterWriteSeconds > 0) {
                builder.expireAfterWrite(expireAfterWriteSeconds, TimeUnit.SECONDS);
            }
            // The cast goes through a wildcard because Java rejects a direct cast from
            // CacheBuilder<Object, Object> to CacheBuilder<K, V>. Key and value types are never
            // checked at runtime.
            return (CacheBuilder<K, V>) (CacheBuilder<?, ?>) builder;
        }

        /**
         * A Caffeine cache builder with these bounds
         * @return the builder
         */
        public Caffeine<Object, Object> caffeineCacheBuilder() {
            // Same bounds and the same rule for a non-positive expiry as cacheBuilder.
            Caffeine<Object, Object> builder = Caffeine.newBuilder().maximumSize(maximumSize);
            if (expireAfterWriteSeconds > 0) {
                builder.expireAfterWrite(expireAfterWriteSeconds, TimeUnit.SECONDS);
            }
            return builder;
        }
    }
}
