package oracle.dbtools.plugin.api.json.objects;

import java.util.Collections;
import java.util.List;

/**
 * A JSON array.
 */
public final class JSONArray {

    private final List<Object> values;

    /**
     * @param values the values (see {@link JSONObjects#read(String)} for their types)
     */
    public JSONArray(final List<Object> values) {
        // Wrapped without copying: later changes to the caller's list show through values().
        this.values = Collections.unmodifiableList(values);
    }

    /**
     * @return the values, in order
     */
    public List<Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
