/*
 * Parses one JSON text into a tree: read() opens a token reader over the text and rejects a text
 * with no tokens. It then hands the first token to value(), which recurses through nested objects
 * and arrays, pulling tokens from the same reader. Objects become JSONObject over an
 * insertion-ordered map, arrays become JSONArray, and scalars stay as the token's string, number,
 * boolean or null.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Reads JSON texts into {@link JSONObject}s, {@link JSONArray}s, strings, {@link BigDecimal}s,
 * booleans and nulls.
 */
@Provides
@ApplicationScoped
public class JSONObjectsProvider implements JSONObjects {

    /**
     * A provider created directly, not injected, and shared by all reads.
     */
    private static final JSONStreamsProvider STREAMS = new JSONStreamsProvider();

    @Override
    public Object read(final String text) {
        try (JSONReader reader = STREAMS.jsonReader(text)) {
            // An empty or blank text gives a reader with no tokens, so it fails with a clear
            // message instead of a parser error.
            if (!reader.hasNext()) {
                throw new JSONIOException("No JSON value");
            }
            // Only the first value is read; the reader is closed once it has been built.
            return value(reader, reader.next());
        } catch (IOException e) {
            throw new JSONIOException(e.getMessage(), e);
        }
    }

    /**
     * Recursive descent: token is the value's first token, already consumed, and on return the
     * reader is just past the value's last token.
     */
    private static Object value(final JSONReader reader, final JSONToken token) {
        switch (token.type()) {
        case START_OBJECT:
            final Map<String, Object> properties = new LinkedHashMap<>();
            // Each pass starts on a property-name token, then reads the first token of its value.
            // A repeated name keeps the later value at the first name's position.
            for (JSONToken next = reader.next(); next.type() != JSONToken.Type.END_OBJECT; next = reader.next()) {
                properties.put(next.propertyName(), value(reader, reader.next()));
            }
            return new JSONObject(properties);
        case START_ARRAY:
            final List<Object> values = new ArrayList<>();
            // Here next is already the element's first token, so it is passed in rather than read
            // again.
            for (JSONToken next = reader.next(); next.type() != JSONToken.Type.END_ARRAY; next = reader.next()) {
                values.add(value(reader, next));
            }
            return new JSONArray(values);
        case STRING_VALUE:
            return token.stringValue();
        case NUMERIC_VALUE:
            return token.numberValue();
        case BOOLEAN_VALUE:
            return token.booleanValue();
        case NULL_VALUE:
            return null;
        // Reached with a property name or an end token where a value was expected.
        default:
            throw new JSONIOException("Unexpected " + token);
        }
    }
}
