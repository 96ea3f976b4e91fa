package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A map from each key to one or more values that cannot be changed. Keys keep the order they were
 * first added in (unless the map is case insensitive), values the order they were added in.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public final class ImmutableMultiMap<K, V> implements MultiAssociativeArray<K, V> {

    private final Map<K, List<V>> entries;

    /**
     * The map and its lists are kept as given, not copied, so both must be unmodifiable, as build
     * and caseInsensitive make them.
     */
    ImmutableMultiMap(final Map<K, List<V>> entries) {
        this.entries = entries;
    }

    /**
     * @param key a key
     * @return the first value of the key, or null
     */
    @Override
    public V get(final K key) {
        final List<V> values = entries.get(key);
        // A key with an empty list is treated like a missing key.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * @param key a key
     * @return the values of the key, empty when it has none
     */
    @Override
    public List<V> values(final K key) {
        final List<V> values = entries.get(key);
        // Gives the stored unmodifiable list, not a copy.
        return values == null ? Collections.<V>emptyList() : values;
    }

    /**
     * @return the keys
     */
    @Override
    public Set<K> keySet() {
        return entries.keySet();
    }

    @Override
    public Iterable<Map.Entry<K, V>> entries() {
        // A new flat list is made on each call, one entry per value, so a key with three values
        // gives three entries.
        final List<Map.Entry<K, V>> all = new ArrayList<>();
        for (final Map.Entry<K, List<V>> entry : entries.entrySet()) {
            for (final V value : entry.getValue()) {
                all.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
            }
        }
        return all;
    }

    /**
     * @return the values of each key
     */
    public Map<K, Collection<V>> map() {
        // Compiles because unmodifiableMap accepts a map whose value type extends the one asked
        // for.
        return Collections.<K, Collection<V>>unmodifiableMap(entries);
    }

    /**
     * @return a builder holding the entries of this map
     */
    public Builder<K, V> modify() {
        final Builder<K, V> builder = new Builder<>();
        for (final Map.Entry<K, List<V>> entry : entries.entrySet()) {
            for (final V value : entry.getValue()) {
                // Re-adds value by value so that the builder has lists of its own to change.
                builder.add(entry.getKey(), value);
            }
        }
        return builder;
    }

    static <V> ImmutableMultiMap<String, V> caseInsensitive(final ImmutableMultiMap<String, V> map) {
        // Keys that differ only in case merge under the first spelling met, e.g. "Accept" and
        // "ACCEPT" become one key "Accept" with the values of both in source order. The keys then
        // follow case-insensitive sorted order, not insertion order.
        final Map<String, List<V>> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (final Map.Entry<String, List<V>> entry : map.entries.entrySet()) {
            // Fresh lists, so the unmodifiable lists of the source map are never written to.
            entries.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
        }
        return new ImmutableMultiMap<>(Collections.unmodifiableMap(freeze(entries)));
    }

    private static <K, V> Map<K, List<V>> freeze(final Map<K, List<V>> entries) {
        for (final Map.Entry<K, List<V>> entry : entries.entrySet()) {
            // Wraps each list in place through setValue, which both LinkedHashMap and TreeMap
            // entries support.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return entries;
    }

    @Override
    public boolean equals(final Object obj) {
        // Values are compared as lists, so the same values in another order make the maps unequal.
        return obj instanceof ImmutableMultiMap && entries.equals(((ImmutableMultiMap<?, ?>) obj).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    /**
     * Builds an {@link ImmutableMultiMap}.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public static final class Builder<K, V> {
        private final Map<K, List<V>> entries = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * @param key   a key
         * @param value a value to add to the key's values
         * @return this builder
         */
        public Builder<K, V> add(final K key, final V value) {
            // The list of a key is made on its first value.
            entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        /**
         * @param key   a key
         * @param value the only value the key is to have
         * @return this builder
         */
        public Builder<K, V> set(final K key, final V value) {
            // Removing first moves the key to the end of the key order.
            entries.remove(key);
            return add(key, value);
        }

        /**
         * @param key a key
         * @return the first value of the key, or null
         */
        public V get(final K key) {
            final List<V> values = entries.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /**
         * @param key a key whose values to remove
         * @return this builder
         */
        public Builder<K, V> remove(final K key) {
            entries.remove(key);
            return this;
        }

        /**
         * @return this builder, emptied
         */
        public Builder<K, V> clear() {
            entries.clear();
            return this;
        }

        /**
         * @param map a multi map whose entries to add
         * @return this builder
         */
        public Builder<K, V> add(final MultiMap<? extends K, ? extends V> map) {
            for (final Map.Entry<? extends K, ? extends V> entry : map.entries()) {
                add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * @return the map
         */
        public ImmutableMultiMap<K, V> build() {
            // Each list is copied so that later adds to the builder do not change maps already
            // built.
            final Map<K, List<V>> copy = new LinkedHashMap<>();
            for (final Map.Entry<K, List<V>> entry : entries.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return new ImmutableMultiMap<>(Collections.unmodifiableMap(freeze(copy)));
        }
    }
}
