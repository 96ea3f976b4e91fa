package oracle.dbtools.rest.metadata.catalog.swagger.processors;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorBase;

/**
 * Writes the JSON schema of a duality view as the definition of its payload.
 */
public class DualityViewsSchemaProcessor {
    /**
     * @param name the name of the definition
     * @param schema the JSON schema the database describes the duality view with
     * @param json the writer of the definitions
     * @param markPrimaryKeys whether the schema's top level properties that are key fields get
     *        {@code "x-ords-primary-key": "true"}
     * @param keys the names of the key fields
     */
    public void append(final String name, final String schema, final JSONWriter json, final boolean markPrimaryKeys,
            final List<String> keys) {
        // Every token of the schema is copied through in order. The only additions are the key
        // markers, so the schema must be one JSON value.
        json.propertyName(name);
        int depth = 0;
        boolean inProperties = false;
        int propertiesDepth = -1;
        String pending = null;
        try (JSONReader reader = new JSONStreamsProvider().jsonReader(schema)) {
            while (reader.hasNext()) {
                final JSONToken token = reader.next();
                // The token is written before the state is updated, so a marker lands right after
                // the opening brace of the key field's object.
                json.append(token);
                switch (token.type()) {
                case START_OBJECT:
                    ++depth;
                    // The top-level object is depth 1 and its properties object is depth 2, so
                    // each field's object opens at depth 3 while its name is still pending.
                    if (markPrimaryKeys && inProperties && depth == propertiesDepth + 1 && pending != null
                            && keys.contains(pending)) {
                        json.property(SwaggerModelGeneratorBase.X_ORDS_PRIMARY_KEY, "true");
                    }
                    // Only the top-level "properties" member is tracked. Nested properties objects
                    // never get markers.
                    if (depth == 2 && "properties".equals(pending)) {
                        inProperties = true;
                        propertiesDepth = depth;
                    }
                    pending = null;
                    break;
                case END_OBJECT:
                    if (depth == propertiesDepth) {
                        inProperties = false;
                        propertiesDepth = -1;
                    }
                    --depth;
                    break;
                case PROPERTY_NAME:
                    pending = token.propertyName();
                    break;
                default:
                    // Any other token clears the pending name, so only fields whose value is an
                    // object can be marked.
                    pending = null;
                    break;
                }
            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
