/*
 * Immutable tool result serialized by toJson into an object with a content array, an isError flag
 * and, when set, a structuredContent value. The static factories cover the usual one-text-item
 * success and error cases, and the Builder adds content items in order and sets the flag and the
 * structured value. Several methods are aliases: errorText for error, successText for success, and
 * error(boolean) for isError.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Objects;

import oracle.dbtools.ords.mcp.JsonTextBlocks;

/**
 * MCP tool result with text content and optional structured content.
 */
public final class McpToolResult {

    private final JsonArray content;
    private final JsonValue structuredContent;
    private final boolean isError;

    public static Builder builder() {
        return new Builder();
    }

    public static McpToolResult errorText(String message) {
        return error(message);
    }

    /**
     * A single text item with isError set to true, and no structured content.
     */
    public static McpToolResult error(String message) {
        return builder()
                .content(text(message))
                .isError(true)
                .build();
    }

    public static McpToolResult success(String message) {
        return builder()
                .content(text(message))
                .build();
    }

    /**
     * Passing null structuredContent gives the same result as success(message).
     */
    public static McpToolResult success(String message, JsonValue structuredContent) {
        return builder()
                .content(text(message))
                .structuredContent(structuredContent)
                .build();
    }

    public static McpToolResult successText(String message) {
        return success(message);
    }

    public static JsonObject text(String text) {
        // A null text is written as an empty string, so every text item has a string "text"
        // member.
        return JsonTextBlocks.objectTemplate(
                """
                {
                  "type": "text",
                  "text": %s
                }
                """,
                JsonTextBlocks.literal(text == null ? "" : text));
    }

    public JsonObject toJson() {
        // structuredContent is written only when it is non-null, while content and isError are
        // always written, isError as a JSON boolean.
        if (structuredContent != null) {
            return JsonTextBlocks.objectTemplate(
                    """
                    {
                      "content": %s,
                      "structuredContent": %s,
                      "isError": %s
                    }
                    """,
                    JsonTextBlocks.literal(content),
                    JsonTextBlocks.literal(structuredContent),
                    JsonTextBlocks.literal(isError));
        }
        return JsonTextBlocks.objectTemplate(
                """
                {
                  "content": %s,
                  "isError": %s
                }
                """,
                JsonTextBlocks.literal(content),
                JsonTextBlocks.literal(isError));
    }

    private McpToolResult(JsonArray content, JsonValue structuredContent, boolean isError) {
        // The Builder always supplies a built array, so a result with no items added has an empty
        // content array rather than failing here.
        this.content = Objects.requireNonNull(content, "content");
        this.structuredContent = structuredContent;
        this.isError = isError;
    }

    public static final class Builder {

        /**
         * Items are appended in call order, and a null item is rejected when it is added, not when
         * the result is built.
         */
        private final JsonArrayBuilder content = Json.createArrayBuilder();
        private JsonValue structuredContent;
        private boolean isError;

        public Builder content(JsonObject item) {
            content.add(Objects.requireNonNull(item, "item"));
            return this;
        }

        public Builder addText(String text) {
            return content(McpToolResult.text(text));
        }

        public Builder structuredContent(JsonValue structuredContent) {
            this.structuredContent = structuredContent;
            return this;
        }

        public Builder isError(boolean isError) {
            this.isError = isError;
            return this;
        }

        public Builder error(boolean isError) {
            return isError(isError);
        }

        public McpToolResult build() {
            // isError defaults to false and structuredContent to null when their setters are never
            // called.
            return new McpToolResult(content.build(), structuredContent, isError);
        }
    }
}
