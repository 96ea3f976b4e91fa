/*
 * importSwagger parses the JSON, rejects a document without paths, and appends to one
 * StringBuilder a DEFINE_MODULE call, then a DEFINE_TEMPLATE for each path with a DEFINE_HANDLER
 * for each recognised method, and finally COMMIT and a slash line. basePath, pattern and literal
 * shape single values; every text placed in the PL/SQL goes through literal.
 */
package oracle.dbtools.rest.swagger;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns an OpenAPI document into the PL/SQL that defines a resource module serving its API: the
 * module (named after the document's title, with the base path of its first server), a template
 * for each path ({@code {name}} placeholders become {@code :name} parameters) and a handler for
 * each operation, whose source is left for the developer to write.
 */
public class SwaggerImport {
    /**
     * Keys of a path object outside this set, such as parameters or head, are skipped; keys are
     * lower-cased first, so "Get" matches and is emitted as GET.
     */
    private static final Set<String> METHODS = Set.of("get", "post", "put", "delete", "patch");

    /**
     * @param swagger the OpenAPI document, JSON
     * @return the PL/SQL block that defines the module
     * @throws IllegalArgumentException if the text is not an OpenAPI document
     */
    public String importSwagger(final String swagger) {
        final JsonObject document;
        try (JsonReader reader = Json.createReader(new StringReader(swagger))) {
            document = reader.readObject();
        }
        final JsonObject paths = document.getJsonObject("paths");
        if (paths == null) {
            throw new IllegalArgumentException("The document has no paths");
        }
        final JsonObject info = document.getJsonObject("info");
        // A missing info object or title gives the module name "openapi".
        final String module = info == null ? "openapi" : info.getString("title", "openapi");
        final StringBuilder sql = new StringBuilder("BEGIN\n");
        sql.append("  ORDS.DEFINE_MODULE(\n      p_module_name => ").append(literal(module))
           .append(",\n      p_base_path   => ").append(literal(basePath(document))).append(");\n");
        for (final Map.Entry<String, JsonValue> path : paths.entrySet()) {
            final String pattern = pattern(path.getKey());
            sql.append("  ORDS.DEFINE_TEMPLATE(\n      p_module_name => ").append(literal(module))
               .append(",\n      p_pattern     => ").append(literal(pattern)).append(");\n");
            for (final Map.Entry<String, JsonValue> operation : path.getValue().asJsonObject().entrySet()) {
                if (!METHODS.contains(operation.getKey().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                final JsonObject op = operation.getValue().asJsonObject();
                // The summary is preferred, then operationId, then an empty text.
                final String summary = op.getString("summary", op.getString("operationId", ""));
                // The handler source is BEGIN NULL; -- summary END;, with newlines in the summary
                // replaced by spaces so the whole summary stays inside the line comment.
                sql.append("  ORDS.DEFINE_HANDLER(\n      p_module_name => ").append(literal(module))
                   .append(",\n      p_pattern     => ").append(literal(pattern))
                   .append(",\n      p_method      => ").append(literal(operation.getKey().toUpperCase(Locale.ROOT)))
                   .append(",\n      p_source_type => ORDS.source_type_plsql")
                   .append(",\n      p_source      => ").append(literal("BEGIN\n  NULL; -- " + summary.replace('\n', ' ') + "\nEND;"))
                   .append(");\n");
            }
        }
        // The trailing slash line makes the block run when the script is executed.
        return sql.append("  COMMIT;\nEND;\n/\n").toString();
    }

    private static String basePath(final JsonObject document) {
        final JsonArray servers = document.getJsonArray("servers");
        // The first entry of servers wins; without servers the basePath field is used instead.
        if (servers != null && !servers.isEmpty()) {
            final JsonObject server = servers.getJsonObject(0);
            String url = server.getString("url", "/");
            final JsonObject variables = server.getJsonObject("variables");
            if (variables != null) {
                for (final Map.Entry<String, JsonValue> variable : variables.entrySet()) {
                    // Each {name} in the URL becomes its variable's default, or is removed when no
                    // default is given.
                    url = url.replace("{" + variable.getKey() + "}",
                            variable.getValue().asJsonObject().getString("default", ""));
                }
            }
            // Only the URL's path is kept: "/v1/api" with no host gives "/v1/api", which becomes
            // "/v1/api/".
            final String path = URI.create(url).getPath();
            // An empty or missing path becomes "/", and any other path is given a trailing slash.
            return path == null || path.isEmpty() ? "/" : path.endsWith("/") ? path : path + "/";
        }
        final String basePath = document.getString("basePath", "/");
        return basePath.endsWith("/") ? basePath : basePath + "/";
    }

    private static String pattern(final String path) {
        // Example: "/items/{id}" becomes "items/:id"; only braces holding neither "}" nor "/" are
        // replaced.
        final String relative = path.startsWith("/") ? path.substring(1) : path;
        return relative.replaceAll("\\{([^}/]+)\\}", ":$1");
    }

    private static String literal(final String text) {
        // Quotes are doubled for a SQL literal: O'Brien becomes 'O''Brien'.
        return "'" + text.replace("'", "''") + "'";
    }
}
