/*
 * Implements the schema-information Adapter by running SQLcl metadata queries over a database
 * connection. execute passes inspectSchema, together with a failure message naming the database,
 * to withScriptRunnerConnection, inherited from McpScriptRunnerTool. inspectSchema checks which
 * queries the connected database supports, records an audit entry, and then adds one text block
 * per available listing.
 */
package oracle.dbtools.ords.mcp.tools.schemainfo;

import jakarta.inject.Inject;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpScriptRunnerTool;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

@Provides(SqlclSchemaInformationToolAdapter.class)
public final class SqlclSchemaInformationToolAdapter extends McpScriptRunnerTool
        implements SchemaInformationTool.Adapter {

    @Inject
    public SqlclSchemaInformationToolAdapter(
            Log log,
            McpPoolCatalog poolCatalog,
            McpConnectionContextManager contextManager) {
        super(log, SchemaInformationTool.NAME, poolCatalog, contextManager);
    }

    SqlclSchemaInformationToolAdapter(McpPoolCatalog poolCatalog, McpConnectionContextManager contextManager) {
        this(FallbackLog.log(), poolCatalog, contextManager);
    }

    @Override
    public McpToolResult execute(McpToolRequestContext requestContext, SchemaInformationTool.Request request) {
        // The failure message names the database as the request gave it, not as the connection
        // reports it.
        return withScriptRunnerConnection(
                requestContext,
                request.database(),
                "Failed to inspect schema metadata for database: " + request.database(),
                context -> inspectSchema(requestContext, request, context));
    }

    private McpToolResult inspectSchema(
            McpToolRequestContext requestContext,
            SchemaInformationTool.Request request,
            ScriptRunnerConnectedContext context) throws Exception {
        ScriptRunnerContext scriptContext = context.scriptContext();
        // The single-argument calls only test availability: a null query means that listing is not
        // supported for this database version or these privileges.
        String basicQuery = QueryUtils.getSchemaObjectsBasic(scriptContext);
        String detailedQuery = QueryUtils.getSchemaObjectsFull(scriptContext);
        String optimizedDdlQuery = QueryUtils.getOptimizedDdl(scriptContext);
        // When none of the three queries is available, the call ends with an error result and no
        // audit entry is written.
        if (basicQuery == null && detailedQuery == null && optimizedDdlQuery == null) {
            String message = "Schema information is not available for this database version or database privileges.";
            logToolInfoMessage(message);
            return McpToolResult.errorText(message);
        }

        String schema = context.schema();
        // The audit entry is saved before any listing runs, so it is recorded even if a later
        // query throws.
        persistToolAudit(requestContext, scriptContext, auditMessage(schema), null);
        McpToolResult.Builder result = McpToolResult.builder();
        // The basic listing is returned at both levels whenever its query is available.
        if (basicQuery != null) {
            result.addText("Basic Schema Objects Listing:\n"
                    + QueryUtils.getSchemaObjectsBasic(scriptContext, schema, request.objectsList(), request.filter()));
        }
        if (optimizedDdlQuery != null) {
            String optimizedDdl = QueryUtils.getOptimizedDdl(
                    scriptContext, schema, request.objectsList(), request.filter());
            // Even when the DDL query exists, its result can be null; in that case the DDL block
            // is left out.
            if (optimizedDdl != null) {
                result.addText("Optimized Table DDL Outline:\n" + optimizedDdl);
            }
        }
        // The detailed overview is added only for DETAILED. For example, a BRIEF request on a
        // database that supports all three queries gets at most the basic and DDL blocks.
        if (SchemaInformationTool.Level.DETAILED == request.level() && detailedQuery != null) {
            result.addText("Detailed Schema Objects Overview:\n"
                    + QueryUtils.getSchemaObjectsFull(scriptContext, schema, request.objectsList(), request.filter()));
        }
        return result.build();
    }

    private static String auditMessage(String schema) {
        return "get schema metadata for " + schema;
    }
}
