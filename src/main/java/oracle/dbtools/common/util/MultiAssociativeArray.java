package oracle.dbtools.common.util;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * An associative array whose names may have several values, e.g. the fields of a cookie.
 *
 * @param <K> the type of the names
 * @param <V> the type of the values
 */
public interface MultiAssociativeArray<K, V> extends MultiMap<K, V> {
}
