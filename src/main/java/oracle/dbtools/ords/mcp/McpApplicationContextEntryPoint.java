/*
 * Servlet context listener that finds the shared application context at startup and stores it
 * under ApplicationContext.APPLICATION_CONTEXT, where McpServlet.init reads it, and removes that
 * attribute at shutdown. It uses the attribute if it is already set. Otherwise it asks the
 * Instances object in the injectable-instances attribute for a SharedApplicationContextReference.
 * If neither step yields a context, startup fails with an IllegalStateException.
 */
package oracle.dbtools.ords.mcp;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SharedApplicationContextReference;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;

/** Requires ORDS to provide the shared context before the MCP Servlet is initialized. */
public class McpApplicationContextEntryPoint implements ServletContextListener {

    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        final ServletContext context = sce.getServletContext();
        final ApplicationContext applicationContext = sharedApplicationContext(context);
        if (applicationContext == null) {
            throw new IllegalStateException(McpMessages.from(
                    "MCP_SHARED_CONTEXT_REQUIRED_FOR_STARTUP").toString());
        }
        // Storing the context again, even when it came from this same attribute, puts it under the
        // one key the servlet reads, whichever lookup found it.
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, applicationContext);
    }

    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
        sce.getServletContext().removeAttribute(ApplicationContext.APPLICATION_CONTEXT);
    }

    private ApplicationContext sharedApplicationContext(final ServletContext context) {
        Object existing = context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (existing instanceof ApplicationContext) {
            return (ApplicationContext) existing;
        }
        // Each fallback failure returns null: the attribute is absent or not an Instances, the
        // provider is unavailable, or the reference is null. contextInitialized then turns that
        // null into a startup failure.
        Object explicit = context.getAttribute("application.context.injectable.instances");
        if (!(explicit instanceof Instances)) {
            return null;
        }
        InstanceProvider<SharedApplicationContextReference> provider = ((Instances) explicit)
                .select(SharedApplicationContextReference.class);
        if (!provider.isAvailable()) {
            return null;
        }
        SharedApplicationContextReference reference = provider.get();
        return reference == null ? null : reference.get();
    }
}
