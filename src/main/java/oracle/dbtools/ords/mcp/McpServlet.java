/*
 * HTTP servlet that reads the shared application context from the servlet context attribute set by
 * McpApplicationContextEntryPoint during init, builds one McpRequestHandler from that context's
 * services, and passes every request to it. If the context is missing, init throws
 * UnavailableException. If the access policy is absent or unavailable, init still succeeds but
 * stores no handler and records a message instead; service then answers every request with 503 and
 * that message. Both values are held in AtomicReferences, so what init sets is visible to request
 * threads.
 */
package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.protocol.McpRequestHandler;
import oracle.dbtools.ords.mcp.sql.CustomSqlTool;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolCatalog;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolRegistry;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The dedicated Servlet requires the shared application context. It has no local context fallback; a missing
 * context is fatal.
 */
public class McpServlet extends HttpServlet {

    private static final Logger BOOTSTRAP_LOG = Logger.getLogger(McpServlet.class.getName());
    private static final long serialVersionUID = -1913930317050366454L;

    /**
     * Does nothing, so the handler and message references stay as init left them.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void init() throws ServletException {
        BOOTSTRAP_LOG.fine(McpMessages.from("MCP_INIT_START").toString());
        // Unlike the listener, this step tries no Instances fallback; only the attribute is read.
        ApplicationContext applicationContext = sharedApplicationContext();
        if (applicationContext == null) {
            String message = McpMessages.from("MCP_SHARED_CONTEXT_REQUIRED").toString();
            BOOTSTRAP_LOG.severe(message);
            throw new UnavailableException(message);
        }
        BOOTSTRAP_LOG.fine(McpMessages.from("MCP_INIT_SHARED_CONTEXT").toString());
        // configureHandler returns null when access is unavailable, so handler stays null and
        // unavailableMessage holds the reason that service reports.
        handler.set(configureHandler(applicationContext));
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        McpRequestHandler resolvedHandler = handler.get();
        // A null handler has two causes: access was unavailable, in which case a message was
        // recorded, or init never set a handler, in which case the message is also null.
        if (resolvedHandler == null) {
            String message = unavailableMessage.get();
            if (message != null) {
                // Access is not configured; answer with the message recorded during initialization.
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
                return;
            }
            throw new UnavailableException(McpMessages.from("MCP_HANDLER_NOT_INITIALIZED").toString());
        }
        resolvedHandler.service(request, response);
    }

    private ApplicationContext sharedApplicationContext() {
        Object existing = getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        return existing instanceof ApplicationContext ? (ApplicationContext) existing : null;
    }

    private McpRequestHandler configureHandler(final ApplicationContext applicationContext) {
        Log log = applicationContext.services().acquire(Log.class);
        // Checked before any tools are gathered, so an unavailable policy returns without building
        // the registry.
        McpAccessPolicy accessPolicy = applicationContext.services().acquire(McpAccessPolicy.class);
        if (accessPolicy == null || !accessPolicy.available()) {
            String message = McpMessages.from("MCP_ACCESS_UNAVAILABLE").toString();
            log.warning(message);
            unavailableMessage.set(message);
            return null;
        }
        // Collects every service provided as McpTool. The logged number is the size of the
        // registry's tools list.
        McpToolRegistry toolRegistry = McpToolRegistry.of(
                applicationContext.services().acquireAll(TypeQualifier.provides(McpTool.class), true));
        log.fine(McpMessages.format("MCP_HANDLER_CONFIGURED", Integer.toString(toolRegistry.toolsList().size())));
        // Log and ECIDs are acquired directly. The two SQL components go through optionalService,
        // so if they are missing the handler gets null instead of init failing.
        return new McpRequestHandler(log, toolRegistry, applicationContext.services().acquire(ECIDs.class),
                optionalService(applicationContext, CustomSqlToolCatalog.class),
                optionalService(applicationContext, CustomSqlTool.class));
    }

    /**
     * Only MissingDependencyException becomes null; any other exception from acquire propagates to
     * the caller.
     */
    private static <T> T optionalService(final ApplicationContext applicationContext, final Class<T> type) {
        try {
            return applicationContext.services().acquire(type);
        } catch (MissingDependencyException e) {
            // Resource components are optional; their unavailability must not disable the MCP transport.
            return null;
        }
    }

    /**
     * Written once by init; read by service on every request.
     */
    private final AtomicReference<McpRequestHandler> handler = new AtomicReference<>();
    /**
     * Non-null only when init found access unavailable. service uses it to tell that case apart
     * from a handler that was never initialized.
     */
    private final AtomicReference<String> unavailableMessage = new AtomicReference<>();
}
