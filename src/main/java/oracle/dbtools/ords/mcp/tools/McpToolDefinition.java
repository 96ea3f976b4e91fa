/*
 * Immutable tool metadata created through the nested Builder and written out by toJson as the JSON
 * object for one tool in a tools/list result. name, description and inputSchema are required,
 * while outputSchema and annotations are optional. toJson chooses one of four templates, depending
 * on which optional parts are set, so a part that is absent is left out of the object rather than
 * written as null.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.ords.mcp.JsonTextBlocks;

/**
 * MCP tool metadata returned from {@code tools/list}.
 */
public final class McpToolDefinition {

    private final String name;
    private final String description;
    private final JsonObject inputSchema;
    private final JsonObject outputSchema;
    private final JsonObject annotations;

    public static Builder builder() {
        return new Builder();
    }

    public JsonObject toJson() {
        // Both optional parts are set, so this is the only template with all five members. The
        // order of the checks matters, because the two branches below each test only one of the
        // parts.
        if (annotations != null && outputSchema != null) {
            return JsonTextBlocks.objectTemplate(
                    """
                    {
                      "name": %s,
                      "description": %s,
                      "inputSchema": %s,
                      "outputSchema": %s,
                      "annotations": %s
                    }
                    """,
                    JsonTextBlocks.literal(name),
                    JsonTextBlocks.literal(description),
                    JsonTextBlocks.literal(inputSchema),
                    JsonTextBlocks.literal(outputSchema),
                    JsonTextBlocks.literal(annotations));
        }
        // Reached only when annotations is null, so the output has outputSchema and no annotations
        // member.
        if (outputSchema != null) {
            return JsonTextBlocks.objectTemplate(
                    """
                    {
                      "name": %s,
                      "description": %s,
                      "inputSchema": %s,
                      "outputSchema": %s
                    }
                    """,
                    JsonTextBlocks.literal(name),
                    JsonTextBlocks.literal(description),
                    JsonTextBlocks.literal(inputSchema),
                    JsonTextBlocks.literal(outputSchema));
        }
        // Reached only when outputSchema is null, so the output has annotations and no
        // outputSchema member.
        if (annotations != null) {
            return JsonTextBlocks.objectTemplate(
                    """
                    {
                      "name": %s,
                      "description": %s,
                      "inputSchema": %s,
                      "annotations": %s
                    }
                    """,
                    JsonTextBlocks.literal(name),
                    JsonTextBlocks.literal(description),
                    JsonTextBlocks.literal(inputSchema),
                    JsonTextBlocks.literal(annotations));
        }
        // Neither optional part is set, so only the three required members are written.
        return JsonTextBlocks.objectTemplate(
                    """
                    {
                      "name": %s,
                      "description": %s,
                      "inputSchema": %s
                    }
                    """,
                    JsonTextBlocks.literal(name),
                    JsonTextBlocks.literal(description),
                    JsonTextBlocks.literal(inputSchema));
    }

    public String name() {
        return name;
    }

    public JsonObject inputSchema() {
        return inputSchema;
    }

    public JsonObject outputSchema() {
        return outputSchema;
    }

    private McpToolDefinition(
            String name,
            String description,
            JsonObject inputSchema,
            JsonObject outputSchema,
            JsonObject annotations) {
        // These checks run when the Builder calls build, so a Builder with no name or description
        // fails there with NullPointerException.
        this.name = Objects.requireNonNull(name, "name");
        this.description = Objects.requireNonNull(description, "description");
        this.inputSchema = Objects.requireNonNull(inputSchema, "inputSchema");
        // May be null, and toJson then omits the member.
        this.outputSchema = outputSchema;
        this.annotations = annotations;
    }

    public static final class Builder {

        private String name;
        private String description;
        /**
         * Defaults to an empty JSON object, so a tool that never sets a schema still passes the
         * required check, but calling inputSchema(null) on the builder makes build throw.
         */
        private JsonObject inputSchema = JsonTextBlocks.emptyObject();
        private JsonObject outputSchema;
        private JsonObject annotations;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder inputSchema(JsonObject inputSchema) {
            this.inputSchema = inputSchema;
            return this;
        }

        public Builder outputSchema(JsonObject outputSchema) {
            this.outputSchema = outputSchema;
            return this;
        }

        public Builder annotations(JsonObject annotations) {
            this.annotations = annotations;
            return this;
        }

        /**
         * The builder keeps its fields after build, so it can be called again to make another
         * definition with the same values.
         */
        public McpToolDefinition build() {
            return new McpToolDefinition(
                    name,
                    description,
                    inputSchema,
                    outputSchema,
                    annotations);
        }
    }
}
