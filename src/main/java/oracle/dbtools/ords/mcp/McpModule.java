package oracle.dbtools.ords.mcp;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.jdbc.pools.JDBCPoolsModule;
import oracle.dbtools.oauth.jwt.common.JWKStateCache;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.access.McpJWKStateProvider;
import oracle.dbtools.ords.mcp.access.McpJWTParser;
import oracle.dbtools.ords.mcp.access.McpJWTProfileLoader;
import oracle.dbtools.ords.mcp.access.McpRequestAuthenticator;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.report.McpReportCatalog;
import oracle.dbtools.ords.mcp.report.McpReportToolService;
import oracle.dbtools.ords.mcp.report.ReportExecuteTool;
import oracle.dbtools.ords.mcp.report.ReportListTool;
import oracle.dbtools.ords.mcp.report.ReportSqlTool;
import oracle.dbtools.ords.mcp.sql.CustomSqlTool;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolCatalog;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolLoader;
import oracle.dbtools.ords.mcp.tools.dblist.DatabaseListTool;
import oracle.dbtools.ords.mcp.tools.rag.ContextRetrieveTool;
import oracle.dbtools.ords.mcp.tools.rag.RagContextRetrieveToolAdapter;
import oracle.dbtools.ords.mcp.tools.schemainfo.SchemaInformationTool;
import oracle.dbtools.ords.mcp.tools.schemainfo.SqlclSchemaInformationToolAdapter;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpSqlRunner;
import oracle.dbtools.ords.mcp.tools.sqlrun.RunSqlTool;
import oracle.dbtools.ords.mcp.tools.sqlrun.SqlclRunSqlToolAdapter;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rag.config.RagRuntimeSettings;
import oracle.dbtools.rag.oci.RagCompartmentResolver;
import oracle.dbtools.rag.oci.RagOciAuthenticationProviderFactory;

/**
 * Registers the MCP server under NAME: its settings, the bearer JWT access checks, the pool
 * catalog, the tools that {@link McpServlet} offers, custom SQL tools and reports.
 */
@Provides
@Named(McpModule.NAME)
public class McpModule implements DependencyInjectionModule {

    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.ords.mcp"; //$NON-NLS-1$

    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, AuthModule.class,
                HttpModule.class, JDBCPoolsModule.class);
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(
            McpFeatureSettings.class,
            McpAccessPolicy.class,
            McpJWKStateProvider.class,
            // the JWK set cache of the OAuth JWT profiles (OAuthModule lists it too): MCP keeps its JWK sets there
            JWKStateCache.class,
            McpJWTParser.class,
            McpJWTProfileLoader.class,
            McpRequestAuthenticator.class,
            McpConnectionContextManager.class,
            McpPoolCatalog.class,
            McpSqlRunner.class,
            DatabaseListTool.class,
            RunSqlTool.class,
            SqlclRunSqlToolAdapter.class,
            SchemaInformationTool.class,
            SqlclSchemaInformationToolAdapter.class,
            McpReportCatalog.class,
            McpReportToolService.class,
            ReportListTool.class,
            ReportSqlTool.class,
            ReportExecuteTool.class,
            CustomSqlToolLoader.class,
            CustomSqlToolCatalog.class,
            CustomSqlTool.class,
            ContextRetrieveTool.class,
            RagContextRetrieveToolAdapter.class,
            RagRuntimeSettings.class,
            RagCompartmentResolver.class,
            RagOciAuthenticationProviderFactory.class
        );
    }
}
