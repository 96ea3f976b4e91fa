/*
 * Exposes report_list as an MCP tool. Its definition is built once, and execute hands the context
 * and raw arguments to the shared report service, which checks the pool and returns the visible
 * reports.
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
 * Lists the reports visible for one database.
 */
@Provides(McpTool.class)
public final class ReportListTool implements McpTool {

    /** Tool name. */
    public static final String NAME = "report_list";

    /**
     * Built once when the class loads and returned on every definition call.
     */
    private static final McpToolDefinition DEFINITION = McpReportToolDefinitions.list();

    private final McpReportToolService service;

    /** Creates the tool using the injected service implementation. */
    @Inject
    public ReportListTool(final McpReportToolService service) {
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
        // The service may borrow a connection only when schema reports are enabled for the
        // database.
        return service.list(context, arguments);
    }
}
