package oracle.dbtools.ords.mcp.tools;

import jakarta.json.JsonObject;

import java.io.IOException;

/**
 * Contract implemented by each MCP tool.
 */
public interface McpTool {
    /**
     * Its name() is the key the registry uses, and it must be unique across all registered tools.
     */
    McpToolDefinition definition();
    McpToolResult execute(McpToolRequestContext context, JsonObject arguments) throws IOException;
}
