package oracle.dbtools.rest.metadata.catalog.swagger.utilities;

import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Helpers for writing OpenAPI documents.
 */
public final class JSONUtilities {
    private JSONUtilities() {
    }

    /**
     * Write a property unless its value is null or empty
     * @param json the writer
     * @param name the property name
     * @param value the value
     */
    public static void includeIfExists(final JSONWriter json, final String name, final String value) {
        // An empty string is skipped like null, so the property is never written with an empty
        // value.
        if (value != null && !value.isEmpty()) {
            json.property(name, value);
        }
    }
}
