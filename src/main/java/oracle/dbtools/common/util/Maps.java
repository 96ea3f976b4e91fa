package oracle.dbtools.common.util;

import java.util.Map;
import java.util.function.Function;

/**
 * Utilities over {@link Map}s.
 */
public final class Maps {

    private Maps() {
    }

    /**
     * @param map a map
     * @return a function that looks names up in the map (null for an unknown name)
     */
    public static <K, V> Function<K, V> asLookup(final Map<K, V> map) {
        // Bound to this map: later changes to the map are seen by the function. A name mapped to
        // null also gives null.
        return map::get;
    }
}
