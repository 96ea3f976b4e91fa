/*
 * Exposes report_execute as an MCP tool. Its definition is built once and shared. Execution passes
 * the context and raw arguments unchanged to the shared report service, which does all parsing,
 * authorization, binding and running.
 */
package oracle.dbtools.ords.mcp.report;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Executes one report after bind validation.
 */
@Provides(McpTool.class)
public final class ReportExecuteTool implements McpTool {

    /** Tool name. */
    public static final String NAME = "report_execute";

    /**
     * Built once when the class loads and returned on every definition call.
     */
    private static final McpToolDefinition DEFINITION = McpReportToolDefinitions.execute();

    private final McpReportToolService service;

    /**
     * Creates the tool using the injected service implementation.
     *
     * @param service report execution service
     */
    @Inject
    public ReportExecuteTool(final McpReportToolService service) {
        // Rejects a missing service at construction so execute never meets a null.
        this.service = Objects.requireNonNull(service, "service");
    }

    /** {@inheritDoc} */
    @Override
    public McpToolDefinition definition() {
        return DEFINITION;
    }

    /** {@inheritDoc} */
    @Override
    public McpToolResult execute(final McpToolRequestContext context,
            final JsonObject arguments) {
        // Authorization failures surface as exceptions from the service; other problems come back
        // as error results.
        return service.execute(context, arguments);
    }
}
