package oracle.dbtools.http.entities;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable set of headers; names are case-insensitive and keep the spelling they were first
 * given.
 */
public final class EntityHeaders {
    private final Map<String, EntityHeader> headers;

    private EntityHeaders(final Map<String, EntityHeader> headers) {
        this.headers = headers;
    }

    /**
     * @param name header name, in any case
     * @return the header, or null when absent
     */
    public EntityHeader header(final CharSequence name) {
        // Keys are lower-cased names, so header("CONTENT-TYPE") finds a header added as
        // "Content-Type".
        return headers.get(name.toString().toLowerCase());
    }

    /**
     * @return the header names
     */
    public Iterable<String> headerNames() {
        List<String> names = new ArrayList<>();
        for (EntityHeader header : headers.values()) {
            names.add(header.name());
        }
        return names;
    }

    /**
     * @return one entry per header value, in order
     */
    public Iterable<Map.Entry<? extends CharSequence, String>> entries() {
        List<Map.Entry<? extends CharSequence, String>> entries = new ArrayList<>();
        for (EntityHeader header : headers.values()) {
            for (String value : header.values()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(header.name(), value));
            }
        }
        return entries;
    }

    /**
     * @return a builder seeded with these headers
     */
    public Builder modify() {
        // Fills a new builder from the values, so changes to it leave these headers as they are.
        Builder builder = new Builder();
        for (EntityHeader header : headers.values()) {
            for (String value : header.values()) {
                builder.add(header.name(), value);
            }
        }
        return builder;
    }

    @Override
    public String toString() {
        return headers.values().toString();
    }

    /**
     * Builds headers
     */
    public static final class Builder {
        private final Map<String, String> names = new LinkedHashMap<>();
        private final Map<String, List<String>> values = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * Adds a value beside the existing ones
         * @param name header name
         * @param value header value
         * @return this builder
         */
        public Builder add(final CharSequence name, final String value) {
            // Names differing only in case share one header: add("Content-Type", "a") then
            // add("content-type", "b") give Content-Type: a, b, keeping the first spelling.
            String key = name.toString().toLowerCase();
            names.putIfAbsent(key, name.toString());
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        /**
         * Replaces every value
         * @param name header name
         * @param value header value
         * @return this builder
         */
        public Builder set(final CharSequence name, final String value) {
            // Removing first drops the old spelling and position, so the header takes this
            // spelling and moves to the end of the order.
            remove(name);
            return add(name, value);
        }

        /**
         * Removes every value
         * @param name header name
         * @return this builder
         */
        public Builder remove(final CharSequence name) {
            String key = name.toString().toLowerCase();
            names.remove(key);
            values.remove(key);
            return this;
        }

        public EntityHeaders build() {
            // Values are copied, so later changes to the builder do not reach headers already
            // built; order is first insertion.
            Map<String, EntityHeader> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                headers.put(entry.getKey(), new EntityHeader(names.get(entry.getKey()), new ArrayList<>(entry.getValue())));
            }
            return new EntityHeaders(headers);
        }
    }
}
