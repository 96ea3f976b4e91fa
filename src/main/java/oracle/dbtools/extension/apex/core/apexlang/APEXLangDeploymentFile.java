package oracle.dbtools.extension.apex.core.apexlang;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A deployment file of an APEXlang application ({@code deployments/<name>.json}): JSON settings
 * read and written by dotted names, {@code app.id} being {@code {"app": {"id": ...}}}.
 */
public class APEXLangDeploymentFile {
    private final Map<String, Object> data;

    /**
     * An empty deployment file
     */
    public APEXLangDeploymentFile() {
        this.data = new LinkedHashMap<>();
    }

    /**
     * @param path the deployment file
     * @throws java.nio.file.NoSuchFileException if it does not exist
     * @throws IOException if it cannot be read or is not a JSON object
     */
    public APEXLangDeploymentFile(Path path) throws IOException {
        this(path, Files.readString(path));
    }

    /**
     * @param path the deployment file
     * @param content its content
     * @throws IOException if the content is not a JSON object
     */
    public APEXLangDeploymentFile(Path path, String content) throws IOException {
        final Map<String, Object> parsed = JSON.std.mapFrom(content);
        // JSON "null" content gives no map; it is refused like any other non-object so the
        // settings are never null.
        if (parsed == null) {
            throw new IOException("Not a JSON object: " + path);
        }
        // This is a shallow copy: top-level keys keep their order and can be added, but nested
        // objects stay the parser's maps, and setData writes into them.
        this.data = new LinkedHashMap<>(parsed);
    }

    /**
     * @param name a dotted setting name
     * @return the setting, null when it is not set
     */
    public Object get(String name) {
        Object value = data;
        // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "app." reads "app".
        for (String part : name.split("\\.")) {
            // A path through a non-object, such as app.id when app is a string, gives null instead
            // of failing.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /**
     * @param name a dotted setting name
     * @return the setting as a number, null when it is not set or not a number
     */
    public BigDecimal getNumber(String name) {
        final Object value = get(name);
        try {
            // Numeric strings count too and are trimmed: " 100 " gives 100, while "abc" or a NaN
            // double fails to parse and gives null.
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param name a dotted setting name
     * @param value its value
     */
    @SuppressWarnings("unchecked")
    public void setData(String name, Object value) {
        Map<String, Object> map = data;
        final String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            final Object child = map.get(parts[i]);
            // Any non-object on the way is replaced by an empty object and its value is lost, such
            // as a number at "app" when setting "app.id".
            if (!(child instanceof Map)) {
                map.put(parts[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(parts[i]);
        }
        map.put(parts[parts.length - 1], value);
    }

    /**
     * @return the deployment file as JSON
     */
    @Override
    public String toString() {
        try {
            // toString cannot throw checked exceptions, so a value the writer cannot serialize
            // surfaces as IllegalStateException.
            return JSON.std.with(JSON.Feature.PRETTY_PRINT_OUTPUT).asString(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
