package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mappings found so far by key, loaded on demand. A key for which nothing is found is not
 * remembered, so it is looked up again the next time it is asked for.
 * @param <K> the key type
 * @param <V> the mapping type
 */
public final class TenantMappingCache<K, V> {
    /**
     * A ConcurrentHashMap holds no nulls, so an absent key means not loaded yet. Empty results are
     * never stored.
     */
    private final Map<K, V> mappings = new ConcurrentHashMap<>();
    private final Loader<K, V> loader;

    TenantMappingCache(final Loader<K, V> loader) {
        this.loader = loader;
    }

    /**
     * The mapping of a key
     * @param key the key
     * @param load whether to load the mapping when it is not known yet
     * @return the mapping, empty when it is not known (and not to be loaded) or does not exist
     * @throws IOException if the mapping cannot be loaded
     */
    public Optional<V> mapping(final K key, final boolean load) throws IOException {
        // ConcurrentHashMap rejects null keys, so a null key returns empty here instead of
        // throwing.
        if (key == null) {
            return Optional.empty();
        }
        final V known = mappings.get(key);
        if (known != null || !load) {
            return Optional.ofNullable(known);
        }
        // Loading runs outside the map, so two threads may both load the same key. putIfAbsent
        // keeps the first result stored, and both callers get it.
        final Optional<V> loaded = loader.load(key);
        if (loaded.isEmpty()) {
            // Not cached, so the next call loads again.
            return loaded;
        }
        final V existing = mappings.putIfAbsent(key, loaded.get());
        return Optional.of(existing == null ? loaded.get() : existing);
    }

    /**
     * Load a mapping again, in place of one found to be out of date
     * @param key the key
     * @param existing the out of date mapping
     * @return the mapping now in force, empty when it no longer exists or cannot be loaded
     */
    public Optional<V> refresh(final K key, final V existing) {
        if (key == null) {
            return Optional.empty();
        }
        final V current = mappings.get(key);
        // If the cached value no longer equals the stale one, another caller has already replaced
        // it.
        if (current != null && !Objects.equals(current, existing)) {
            // someone else refreshed it already
            return Optional.of(current);
        }
        final Optional<V> loaded;
        try {
            loaded = loader.load(key);
        } catch (final IOException e) {
            // A load failure leaves the cached entry as it is and reports empty.
            return Optional.empty();
        }
        if (loaded.isEmpty()) {
            // Drop a mapping that no longer exists so the stale one is not served again.
            mappings.remove(key);
        } else {
            mappings.put(key, loaded.get());
        }
        return loaded;
    }

    /**
     * Loads the mapping of a key.
     * @param <K> the key type
     * @param <V> the mapping type
     */
    @FunctionalInterface
    public interface Loader<K, V> {
        /**
         * @param key the key
         * @return the mapping, empty when there is none
         * @throws IOException if the mapping cannot be read
         */
        Optional<V> load(K key) throws IOException;
    }
}
