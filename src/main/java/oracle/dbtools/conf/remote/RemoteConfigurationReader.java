package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * Reads the document of the remote configuration endpoint:
 * <pre>
 * {
 *   "settings": { "&lt;name&gt;": "&lt;value&gt;", ... },
 *   "_links": {
 *     "search":   { "href": "https://config.example/pools?host={host}", "templated": true },
 *     "validate": { "href": "...", "templated": true, "method": "GET" }
 *   }
 * }
 * </pre>
 * Both links are optional; a setting whose name is secret is held as a secret.
 */
public class RemoteConfigurationReader {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Read the endpoint's document
     * @param content the document
     * @return the endpoint
     * @throws IOException if the content is not such a document
     */
    public RemoteConfigurationEndpoint readCentralEndpoint(final InputStream content) throws IOException {
        final JsonNode document = MAPPER.readTree(content);
        if (document == null || !document.isObject()) {
            throw new IOException("The remote configuration is not a JSON object");
        }
        final ConfigurationMap.Builder settings = ConfigurationMap.builder();
        for (Iterator<Map.Entry<String, JsonNode>> fields = document.path("settings").fields(); fields.hasNext();) {
            final Map.Entry<String, JsonNode> setting = fields.next();
            if (setting.getValue().isValueNode() && !setting.getValue().isNull()) {
                settings.add(setting.getKey(), setting.getValue().asText());
            }
        }
        final JsonNode links = document.path("_links");
        return new RemoteConfigurationEndpoint(settings.build(), link(links.path("search")), link(links.path("validate")));
    }

    private static Hyperlink link(final JsonNode link) {
        if (!link.path("href").isTextual()) {
            return null;
        }
        return new Hyperlink(link.get("href").asText(), link.path("templated").asBoolean(false),
                link.path("method").isTextual() ? link.get("method").asText() : null);
    }
}
