package oracle.dbtools.plugin.api.json.objects;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: named values, in the order they were read.
 */
public final class JSONObject {

    private final Map<String, Object> properties;

    /**
     * @param properties the values by name (see {@link JSONObjects#read(String)} for their types)
     */
    public JSONObject(final Map<String, Object> properties) {
        // Copied, so later changes to the caller's map don't show here; the copy keeps that map's
        // iteration order.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * @param name a property name
     * @return the value of the property, or null when it is absent (or null)
     */
    public Object get(final String name) {
        // An absent property and one set to null both give null; keySet() tells them apart.
        return properties.get(name);
    }

    /**
     * @return the property names, in the order they were read
     */
    public Set<String> keySet() {
        return properties.keySet();
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
