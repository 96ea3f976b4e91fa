package oracle.dbtools.standalone;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * At {@code /} when no document root is served: redirects GET and HEAD requests for {@code /} to
 * the context path of the main context; every other request (such as a shutdown POST) is left to
 * the next handler.
 */
class DefaultForwardHandler extends Handler.Abstract {
    private final String contextPath;
    private final Log log;

    DefaultForwardHandler(String contextPath, Log log) {
        // A trailing slash is ensured so the redirect lands on the context root, e.g. "/ords"
        // becomes "/ords/".
        this.contextPath = contextPath.endsWith("/") ? contextPath : contextPath + "/";
        this.log = log;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        String path = Request.getPathInContext(request);
        boolean navigation = "GET".equalsIgnoreCase(request.getMethod()) || "HEAD".equalsIgnoreCase(request.getMethod());
        // Returning false hands the request to the next handler. A null or empty path is treated
        // like "/".
        if (!navigation || path != null && !path.isEmpty() && !"/".equals(path)) {
            return false;
        }
        log.fine("Forwarding / to " + contextPath);
        Response.sendRedirect(request, response, callback, contextPath);
        return true;
    }
}
