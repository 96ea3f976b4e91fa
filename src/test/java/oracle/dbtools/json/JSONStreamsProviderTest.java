/*
 * Tests the JSON streams provider: text read as tokens is written back unchanged, incomplete text
 * fails, and the writer's fluent calls produce compact JSON. The object provider reads text into
 * objects and arrays, and the builder's values render through a formatter into the same compact
 * form.
 */
package oracle.dbtools.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;

/**
 * JSON is read as tokens and written from tokens and values.
 */
class JSONStreamsProviderTest {

    private final JSONStreamsProvider json = new JSONStreamsProvider();

    @Test
    void tokensReadAreWrittenBackAsTheSameText() throws IOException {
        // The escaped quote inside "x\"y" checks that string escapes survive the round trip.
        final String text = "{\"a\":[1,2.5,true,null],\"b\":{\"c\":\"x\\\"y\"}}";
        final List<JSONToken.Type> types = new ArrayList<>();
        final StringBuilder copy = new StringBuilder();
        // Both are closed before the copy is compared.
        try (JSONReader reader = json.jsonReader(text); JSONWriter writer = json.jsonWriter(copy)) {
            while (reader.hasNext()) {
                final JSONToken token = reader.next();
                types.add(token.type());
                writer.append(token);
            }
        }
        assertEquals(text, copy.toString());
        // Tokens run start-object, "a", start-array, 1, 2.5, so index 1 is the name "a" and index
        // 4 is 2.5.
        assertEquals(JSONToken.Type.PROPERTY_NAME, types.get(1));
        assertEquals(JSONToken.Type.NUMERIC_VALUE, types.get(4));
        // The text stops after a property name with no value, so reading through it must throw.
        assertThrows(JSONIOException.class, () -> {
            try (JSONReader reader = json.jsonReader("{\"a\":")) {
                while (reader.hasNext()) {
                    reader.next();
                }
            }
        });
    }

    @Test
    void writerAndObjectsAndBuilder() throws IOException {
        final StringBuilder out = new StringBuilder();
        try (JSONWriter writer = json.jsonWriter(out)) {
            // The float array is written as a JSON array, and the reader's content is written as a
            // string value.
            writer.startObject().property("s", "t").property("n", 3).propertyName("v").value(new float[] { 0.1f })
                    .propertyName("r").value(new java.io.StringReader("text")).endObject();
        }
        assertEquals("{\"s\":\"t\",\"n\":3,\"v\":[0.1],\"r\":\"text\"}", out.toString());

        final JSONObject root = (JSONObject) new JSONObjectsProvider().read("{\"cols\":[{\"n\":1}],\"t\":\"x\"}");
        // BigDecimal equality includes scale, so the number 1 must be read with scale 0.
        assertEquals(new BigDecimal(1), ((JSONObject) ((JSONArray) root.get("cols")).values().get(0)).get("n"));

        final StringWriter rendered = new StringWriter();
        // The long 3600 is expected to render with no fraction.
        final JSONBuilder token = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p("access_token", "t").p("expires_in", 3600L);
        JSONBuilder.render(new JSONFormatter(rendered), token.options(), token.build());
        assertEquals("{\"access_token\":\"t\",\"expires_in\":3600}", rendered.toString());
    }
}
