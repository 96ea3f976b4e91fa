package oracle.dbtools.http.entities;

import java.util.Collections;
import java.util.List;

/**
 * The values of one header.
 */
public final class EntityHeader {
    private final String name;
    private final List<String> values;

    EntityHeader(final String name, final List<String> values) {
        this.name = name;
        // Read-only view of the list passed in; the builder always passes a fresh copy.
        this.values = Collections.unmodifiableList(values);
    }

    public String name() {
        return name;
    }

    /**
     * The first value
     * @return the value
     */
    public String value() {
        // Null only for an empty list, which the builder never makes.
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Every value, in order
     * @return the values
     */
    public Iterable<String> values() {
        return values;
    }

    @Override
    public String toString() {
        return name + ": " + String.join(", ", values);
    }
}
