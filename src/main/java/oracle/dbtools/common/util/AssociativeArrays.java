package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes maps of names to values (associative arrays), e.g. the parameters of a template.
 */
public final class AssociativeArrays {

    private AssociativeArrays() {
    }

    /**
     * @return a builder of an associative array
     */
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * Builds an associative array; its entries keep the order they were added in.
     *
     * @param <K> the type of the names
     * @param <V> the type of the values
     */
    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * @param key   a name
         * @param value its value
         * @return this builder
         */
        public Builder<K, V> add(final K key, final V value) {
            // Adding a name again replaces its value but keeps the name in its first position.
            entries.put(key, value);
            return this;
        }

        /**
         * @return the associative array, which cannot be changed
         */
        public Map<K, V> build() {
            // The entries are copied, so later adds do not change a map already built, and the
            // builder stays usable.
            return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }
}
