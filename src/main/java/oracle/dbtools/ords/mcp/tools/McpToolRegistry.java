/*
 * Holds the available tools by the name in each tool's definition and writes that definition for
 * each of them into the tools/list array. Tools are registered once, in the constructor, and the
 * result keeps their order. find and tool are the same lookup, and toolsList and toolDescriptors
 * give the same array.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;

/**
 * Builds the tools/list response.
 */
public final class McpToolRegistry {

    /**
     * A LinkedHashMap, so toolDescriptors lists the tools in the order the Iterable supplied them.
     */
    private final Map<String, McpTool> tools = new LinkedHashMap<>();

    public static McpToolRegistry of(Iterable<McpTool> tools) {
        return new McpToolRegistry(tools);
    }

    public McpToolRegistry(Iterable<McpTool> tools) {
        // A null Iterable gives an empty registry rather than an error.
        if (tools != null) {
            for (McpTool tool : tools) {
                register(tool);
            }
        }
    }

    public McpTool find(String name) {
        // A null name and a name that isn't registered both give null, so callers must check for
        // null.
        return name == null ? null : tools.get(name);
    }

    public McpTool tool(String name) {
        return find(name);
    }

    public JsonArray toolDescriptors() {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (McpTool tool : tools.values()) {
            array.add(tool.definition().toJson());
        }
        return array.build();
    }

    public JsonArray toolsList() {
        return toolDescriptors();
    }

    private void register(McpTool tool) {
        McpTool resolved = Objects.requireNonNull(tool, "tool");
        McpToolDefinition definition = Objects.requireNonNull(resolved.definition(), "definition");
        String name = definition.name();
        // The first tool with a given name stays registered, and the second one fails the whole
        // constructor with IllegalStateException.
        McpTool existing = tools.putIfAbsent(name, resolved);
        if (existing != null) {
            throw new IllegalStateException(
                    McpMessages.format("MCP_DUPLICATE_TOOL_NAME", name));
        }
    }
}
