/*
 * Runs context_retrieve for a parsed Request. execute first refuses the call when RAG is disabled
 * or the runtime profile is invalid. It then asks the McpConnectedTool base for a connection to
 * the named database and runs the Retriever on it. The injected constructor installs
 * SharedRetriever, which builds an embedding model configuration from the runtime settings and
 * resolved compartment on every call, then delegates to RagContextRetrievalService. An empty
 * result and each exception kind are mapped to error text, with the log level chosen by exception
 * type.
 */
package oracle.dbtools.ords.mcp.tools.rag;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpConnectedTool;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rag.RagMessages;
import oracle.dbtools.rag.config.RagRuntimeSettings;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.oci.RagCompartmentResolver;
import oracle.dbtools.rag.oci.RagOciAuthenticationProviderFactory;
import oracle.dbtools.rag.services.RagContextRetrievalResult;
import oracle.dbtools.rag.services.RagContextRetrievalService;

/**
 * Thin MCP wrapper around shared DI services for RAG context retrieval.
 */
@Provides(RagContextRetrieveToolAdapter.class)
public final class RagContextRetrieveToolAdapter extends McpConnectedTool implements ContextRetrieveTool.Adapter {

    /**
     * The injected constructor shares this same settings instance with SharedRetriever.
     */
    private final RagRuntimeSettings runtimeSettings;
    private final Retriever retriever;

    /**
     * Creates the shared adapter from DI-managed collaborators.
     *
     * @param logger tool logger
     * @param poolCatalog ORDS MCP pool catalog
     * @param contextManager MCP connection-context manager
     * @param runtimeSettings RAG runtime settings
     * @param compartmentResolver compartment resolver
     * @param authenticationProviderFactory OCI authentication provider factory
     */
    @Inject
    public RagContextRetrieveToolAdapter(Log logger, McpPoolCatalog poolCatalog,
            McpConnectionContextManager contextManager,
            RagRuntimeSettings runtimeSettings, RagCompartmentResolver compartmentResolver,
            RagOciAuthenticationProviderFactory authenticationProviderFactory) {
        this(logger, poolCatalog, contextManager, runtimeSettings,
                new SharedRetriever(runtimeSettings, compartmentResolver, authenticationProviderFactory));
    }

    RagContextRetrieveToolAdapter(McpPoolCatalog poolCatalog, McpConnectionContextManager contextManager,
            RagRuntimeSettings runtimeSettings, Retriever retriever) {
        this(FallbackLog.log(), poolCatalog, contextManager, runtimeSettings, retriever);
    }

    RagContextRetrieveToolAdapter(Log logger, McpPoolCatalog poolCatalog,
            McpConnectionContextManager contextManager,
            RagRuntimeSettings runtimeSettings, Retriever retriever) {
        // The base class receives the context_retrieve name, the pool catalog and the
        // connection-context manager that withConnection and the logging helpers use.
        super(logger, ContextRetrieveTool.NAME, poolCatalog, contextManager);
        this.runtimeSettings = Objects.requireNonNull(runtimeSettings, "runtimeSettings");
        this.retriever = Objects.requireNonNull(retriever, "retriever");
    }

    @Override
    public McpToolResult execute(McpToolRequestContext context, ContextRetrieveTool.Request request) {
        // Checked before profile validation and before any connection is requested, so a disabled
        // runtime never touches the database.
        if (!runtimeSettings.enabled()) {
            String message = RagMessages.format("RAG_DISABLED");
            logToolWarningMessage(message);
            return McpToolResult.errorText(message);
        }
        try {
            // A profile failure is logged as severe and its message is returned. When the message
            // is blank, "Invalid RAG runtime profile" is returned instead.
            runtimeSettings.requireValidProfile();
        } catch (RuntimeException e) {
            logToolSevere(e);
            return McpToolResult.errorText(message(e, "Invalid RAG runtime profile"));
        }
        // The failure text names the requested database. The lambda runs retrieval only once the
        // base class has a connected context.
        return withConnection(context, request.database(),
                "Failed to retrieve RAG context for database: " + request.database(),
                connectedContext -> retrieve(request, connectedContext));
    }

    private McpToolResult retrieve(ContextRetrieveTool.Request request, McpConnectedTool.ConnectedContext context) {
        try {
            RagContextRetrievalResult result = retriever.retrieve(context.connection(), request.tableName(),
                    request.conciseUserPrompt());
            // Zero matches are reported as error text naming the database and table, not as an
            // empty success.
            if (result.resultCount() == 0) {
                String message = "No RAG context found in database " + context.database()
                        + " for RAG embedding table " + request.tableName() + " for the supplied prompt.";
                logToolInfoMessage(message);
                return McpToolResult.errorText(message);
            }
            return McpToolResult.successText(result.aggregatedText());
        } catch (IllegalArgumentException e) {
            logToolInfo(e);
            return McpToolResult.errorText(message(e, "Failed to retrieve RAG context for database: "
                    + request.database()));
        } catch (RuntimeException e) {
            logToolSevere(e);
            return McpToolResult.errorText("Failed to retrieve RAG context for database: "
                    + request.database());
        } catch (Exception e) {
            logToolWarning(e);
            return McpToolResult.errorText("Failed to retrieve RAG context for database: "
                    + request.database());
        }
    }

    /**
     * Returns the fallback when there is no throwable or its message is null or blank. For
     * example, a message of "  " yields the fallback.
     */
    private static String message(Throwable throwable, String fallback) {
        String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }

    /**
     * retrieve may throw checked exceptions, which is why retrieve in this class has a final catch
     * of Exception.
     */
    @FunctionalInterface
    interface Retriever {

        RagContextRetrievalResult retrieve(Connection connection, String tableName, String conciseUserPrompt)
                throws Exception;
    }

    static final class SharedRetriever implements Retriever {

        private final RagRuntimeSettings runtimeSettings;
        private final RagCompartmentResolver compartmentResolver;
        private final RagOciAuthenticationProviderFactory authenticationProviderFactory;

        SharedRetriever(RagRuntimeSettings runtimeSettings, RagCompartmentResolver compartmentResolver,
                RagOciAuthenticationProviderFactory authenticationProviderFactory) {
            this.runtimeSettings = Objects.requireNonNull(runtimeSettings, "runtimeSettings");
            this.compartmentResolver = Objects.requireNonNull(compartmentResolver, "compartmentResolver");
            this.authenticationProviderFactory = Objects.requireNonNull(authenticationProviderFactory,
                    "authenticationProviderFactory");
        }

        /**
         * Builds the embedding configuration on each call from the configured model name, the
         * effective compartment id and the serving type, then runs the retrieval on the supplied
         * connection.
         */
        @Override
        public RagContextRetrievalResult retrieve(Connection connection, String tableName,
                String conciseUserPrompt) throws Exception {
            EmbeddingModelConfig embeddingModelConfig = authenticationProviderFactory.embeddingModelConfig(
                    runtimeSettings.embeddingModelName(), compartmentResolver.resolveEffectiveCompartmentId(),
                    runtimeSettings.servingType());
            return RagContextRetrievalService.retrieve(connection, tableName, conciseUserPrompt,
                    embeddingModelConfig);
        }
    }
}
