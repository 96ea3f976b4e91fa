package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Utilities over arrays.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * @param values the values
     * @return an unmodifiable set of the distinct values, in the order first seen
     */
    @SafeVarargs
    public static <T> Set<T> asSet(final T... values) {
        // Later duplicates are dropped but first-seen order is kept, e.g. (b, a, b) gives [b, a].
        // A null array gives an empty set.
        final Set<T> set = new LinkedHashSet<>();
        if (values != null) {
            Collections.addAll(set, values);
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * @param value  a value
     * @param values the values, may be null
     * @return true when one of the values equals {@code value}
     */
    public static <T> boolean contains(final T value, final T[] values) {
        // A null array holds nothing, so the answer is false. A null value matches a null element.
        if (values != null) {
            for (final T v : values) {
                if (Objects.equals(v, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
