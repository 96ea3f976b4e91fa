/*
 * Base class for tools that need a pooled database connection, chosen by a database name from the
 * request. withConnection builds a ConnectedContext, which looks up, authorizes and borrows the
 * pool and reads the effective schema. It then applies the connection context from
 * McpConnectionContextManager, runs the subclass action and closes the borrowed pool. Failures are
 * mapped to error results or to an authorization exception, and the shared log helpers put the
 * tool name into every message.
 */
package oracle.dbtools.ords.mcp.tools.sqlcl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolAuthorizationException;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.logging.Log;

public abstract class McpConnectedTool {
    private final Log log;
    private final String toolName;
    private final McpPoolCatalog poolCatalog;
    private final McpConnectionContextManager contextManager;

    protected McpConnectedTool(
            Log log,
            String toolName,
            McpPoolCatalog poolCatalog,
            McpConnectionContextManager contextManager) {
        this.log = Objects.requireNonNull(log, "log");
        this.toolName = Objects.requireNonNull(toolName, "toolName");
        this.poolCatalog = Objects.requireNonNull(poolCatalog, "poolCatalog");
        this.contextManager = Objects.requireNonNull(contextManager, "contextManager");
    }

    /**
     * Try-with-resources closes the context on every path, including when the action throws. An
     * SQLException from close is caught by the final Exception clause, so an action that completed
     * can still end as a failure result.
     */
    protected final McpToolResult withConnection(
            McpToolRequestContext requestContext, String database, String failureMessage, ConnectedAction action) {
        try (ConnectedContext context = new ConnectedContext(requestContext, database)) {
            // Runs on the borrowed connection before the action receives the context.
            contextManager.apply(context.connection(), requestContext);
            return action.execute(context);
        } catch (UnknownDatabaseException ex) {
            String message = McpMessages.format("UNKNOWN_OR_UNSUPPORTED_DATABASE", database);
            logToolInfoMessage(message);
            return McpToolResult.errorText(message);
        } catch (IllegalArgumentException ex) {
            logToolInfo(ex);
            return McpToolResult.errorText(failureMessage);
        } catch (UnauthorizedDatabaseException ex) {
            String message = McpMessages.format("UNAUTHORIZED_DATABASE", database);
            logToolInfoMessage(message);
            // This is thrown from inside a catch clause, so the later clauses of this try do not
            // catch it and it leaves withConnection.
            throw new McpToolAuthorizationException(message);
        } catch (McpPoolCatalog.DeepSecAuthenticationException ex) {
            logToolWarningMessage(ex.getMessage());
            return McpToolResult.errorText(ex.getMessage());
        } catch (McpToolAuthorizationException ex) {
            // An authorization check made by the action is answered with 403, like the checks above.
            throw ex;
        } catch (RuntimeException ex) {
            logToolSevere(ex);
            return McpToolResult.errorText(failureMessage);
        } catch (Exception ex) {
            logToolWarning(ex);
            return McpToolResult.errorText(failureMessage);
        }
    }

    protected final void logToolInfo(Throwable ex) {
        log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", toolName, throwableMessage(ex)));
    }

    protected final void logToolInfoMessage(String message) {
        log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", toolName, messageDetail(message)));
    }

    protected final void logToolWarning(Throwable ex) {
        log.warning(McpMessages.format("MCP_TOOL_EXECUTION_WARNING", toolName, throwableMessage(ex)));
    }

    protected final void logToolWarningMessage(String message) {
        log.warning(McpMessages.format("MCP_TOOL_EXECUTION_WARNING", toolName, messageDetail(message)));
    }

    protected final void logToolSevere(Throwable ex) {
        log.severe(McpMessages.format("MCP_TOOL_EXECUTION_SEVERE", toolName, throwableMessage(ex)));
    }

    /**
     * A null or blank message falls back to the exception's simple class name; for example, a
     * NullPointerException without a message is logged as "NullPointerException".
     */
    private static String throwableMessage(Throwable ex) {
        String message = ex == null ? null : ex.getMessage();
        return messageDetail(message, ex == null ? null : ex.getClass().getSimpleName());
    }

    private static String messageDetail(String message) {
        return messageDetail(message, "Unknown failure");
    }

    /**
     * Treats blank like null, so a message of only spaces is replaced by the fallback.
     */
    private static String messageDetail(String message, String fallback) {
        return message == null || message.isBlank() ? fallback : message;
    }

    @FunctionalInterface
    protected interface ConnectedAction {
        McpToolResult execute(ConnectedContext context) throws Exception;
    }

    private static final class UnknownDatabaseException extends RuntimeException {}

    private static final class UnauthorizedDatabaseException extends RuntimeException {}

    /**
     * An inner class, so it can use the outer poolCatalog and requestContext checks. It owns one
     * borrowed pool from construction until close.
     */
    protected final class ConnectedContext implements AutoCloseable {
        private final McpPoolCatalog.BorrowedPool borrowedPool;

        private final McpToolRequestContext requestContext;

        private final String schema;

        ConnectedContext(McpToolRequestContext requestContext, String database) throws SQLException {
            this.requestContext = requestContext;
            borrowedPool = borrowedPool(Objects.requireNonNull(database, "database"));
            // If reading the schema fails, the constructor throws and try-with-resources never
            // gets an object to close. The pool is therefore released here, with any close failure
            // attached as suppressed, before the original exception is rethrown.
            try {
                schema = effectiveSchema(borrowedPool.connection());
            } catch (SQLException | RuntimeException ex) {
                try {
                    borrowedPool.close();
                } catch (SQLException closeEx) {
                    ex.addSuppressed(closeEx);
                }
                throw ex;
            }
        }

        /**
         * Returns the name held by the borrowed pool, not the string the caller passed in.
         */
        public String database() {
            return borrowedPool.name();
        }

        public Connection connection() {
            return borrowedPool.connection();
        }

        public String schema() {
            return schema;
        }

        @Override
        public void close() throws SQLException {
            borrowedPool.close();
        }

        /**
         * The checks run in order: unknown name, authorization, token authentication that needs an
         * HTTP request, then borrowing. A null from either the lookup or the borrow is reported as
         * an unknown database.
         */
        private McpPoolCatalog.BorrowedPool borrowedPool(String database) throws SQLException {
            McpPoolCatalog.Pool pool = poolCatalog.requestedPool(database);
            if (pool == null) {
                throw new UnknownDatabaseException();
            }
            // With no request context, authorization is checked with a null request.
            if (!poolCatalog.authorized(requestContext == null ? null : requestContext.request(), pool)) {
                throw new UnauthorizedDatabaseException();
            }

            HttpServletRequest request = requestContext == null ? null : requestContext.request();
            if (request == null && poolCatalog.requiresRequest(pool)) {
                throw new IllegalArgumentException(
                    "An authenticated MCP request is required for token database authentication");
            }
            McpPoolCatalog.BorrowedPool borrowedPool = poolCatalog.borrow(pool.name(), request);
            if (borrowedPool == null) {
                throw new UnknownDatabaseException();
            }
            return borrowedPool;
        }

        /**
         * Uses the JDBC metadata user name as the schema, upper-cased with Locale.ROOT, so "hr"
         * becomes "HR"; a null user name stays null.
         */
        private static String effectiveSchema(Connection connection) throws SQLException {
            String schema = connection.getMetaData().getUserName();
            return schema == null ? null : schema.toUpperCase(Locale.ROOT);
        }
    }
}
