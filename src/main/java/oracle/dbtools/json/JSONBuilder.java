package oracle.dbtools.json;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Builds a JSON object in memory, property by property, to render it as text.
 */
public final class JSONBuilder {

    private final JSONOptions options;
    /**
     * A LinkedHashMap keeps properties in the order first added. Giving a name again replaces its
     * value but keeps its first position.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    private JSONBuilder(final JSONOptions options) {
        this.options = options;
    }

    /**
     * @param options the rendering options
     * @return a builder of an object
     */
    public static JSONBuilder o(final JSONOptions options) {
        return new JSONBuilder(options);
    }

    /**
     * @param name  a property name; a name given again takes the new value
     * @param value its value: a string, a number, a boolean, a map, an iterable, an array, null, or
     *              any other object (rendered as its {@code toString()})
     * @return this builder
     */
    public JSONBuilder p(final String name, final Object value) {
        properties.put(name, value);
        return this;
    }

    /**
     * @return the rendering options
     */
    public JSONOptions options() {
        return options;
    }

    /**
     * @return the object built: its properties by name, in the order added
     */
    public Map<String, Object> build() {
        // The returned map is a copy, so later calls to p do not change a map already handed out.
        // It is wrapped so callers cannot change it either.
        return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * Write a value as JSON text, then flush the formatter's output.
     *
     * @param formatter where to write
     * @param options   the rendering options
     * @param value     the value, as {@link #p(String, Object)} takes them
     * @throws JSONIOException when writing fails
     */
    public static void render(final JSONFormatter formatter, final JSONOptions options, final Object value) {
        final JSONWriter json = formatter.writer();
        write(json, value);
        try {
            json.flush();
        } catch (IOException e) {
            // Flush failures are rethrown unchecked, so render declares no checked exception.
            throw new JSONIOException(e.getMessage(), e);
        }
    }

    private static void write(final JSONWriter json, final Object value) {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof CharSequence) {
            json.value((CharSequence) value);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Boolean) {
            json.value(((Boolean) value).booleanValue());
        } else if (value instanceof Map) {
            json.startObject();
            for (final Map.Entry<?, ?> property : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type become names through String.valueOf, so a null key becomes the
                // name "null".
                json.propertyName(String.valueOf(property.getKey()));
                write(json, property.getValue());
            }
            json.endObject();
        } else if (value instanceof Iterable) {
            json.startArray();
            for (final Object element : (Iterable<?>) value) {
                write(json, element);
            }
            json.endArray();
        } else if (value instanceof Object[]) {
            json.startArray();
            for (final Object element : (Object[]) value) {
                write(json, element);
            }
            json.endArray();
        } else {
            json.value(value.toString());
        }
    }
}
