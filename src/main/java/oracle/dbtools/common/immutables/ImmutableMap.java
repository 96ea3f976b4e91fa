package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed. Its entries keep the order they were added in.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> entries;

    /**
     * Only the builder makes maps; put and remove from AbstractMap throw
     * UnsupportedOperationException.
     */
    private ImmutableMap(final Map<K, V> entries) {
        this.entries = entries;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return entries.entrySet();
    }

    @Override
    public V get(final Object key) {
        return entries.get(key);
    }

    @Override
    public boolean containsKey(final Object key) {
        return entries.containsKey(key);
    }

    /**
     * Builds an {@link ImmutableMap}. A key added again keeps its place and takes the new value.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * @param key   the key
         * @param value its value
         * @return this builder
         */
        public Builder<K, V> add(final K key, final V value) {
            // A key added again keeps its first place in the order, since LinkedHashMap keeps
            // insertion order on put.
            entries.put(key, value);
            return this;
        }

        /**
         * @return the map
         */
        public ImmutableMap<K, V> build() {
            // Copies so that later adds to the builder do not change maps already built.
            return new ImmutableMap<>(Collections.unmodifiableMap(new LinkedHashMap<>(entries)));
        }
    }
}
