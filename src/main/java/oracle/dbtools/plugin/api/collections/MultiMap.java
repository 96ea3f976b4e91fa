package oracle.dbtools.plugin.api.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys may have several values, in order.
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public interface MultiMap<K, V> {
    /**
     * @param key a key
     * @return its first value, or null
     */
    V get(K key);

    /**
     * @param key a key
     * @return all its values, possibly none
     */
    Collection<V> values(K key);

    /**
     * @return the keys
     */
    Set<K> keySet();

    /**
     * @return one entry per value, in order
     */
    Iterable<Map.Entry<K, V>> entries();
}
