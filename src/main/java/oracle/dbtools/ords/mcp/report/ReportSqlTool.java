/*
 * Exposes report_sql as an MCP tool. Its definition is built once, and execute hands the context
 * and raw arguments to the shared report service, which resolves the report and returns its SQL
 * source.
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
 * Returns the SQL source for one resolved report.
 */
@Provides(McpTool.class)
public final class ReportSqlTool implements McpTool {

    /** Tool name. */
    public static final String NAME = "report_sql";

    /**
     * Built once when the class loads and returned on every definition call.
     */
    private static final McpToolDefinition DEFINITION = McpReportToolDefinitions.sql();

    private final McpReportToolService service;

    /** Creates the tool using the injected service implementation. */
    @Inject
    public ReportSqlTool(final McpReportToolService service) {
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
        // Only the report's source is returned; the report itself is never run through this tool.
        return service.sql(context, arguments);
    }
}
