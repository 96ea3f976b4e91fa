/*
 * Serves files from a base folder through Jetty's resource handling. The exception is a request
 * for the root when none of the welcome files exists in that folder: it is redirected to the main
 * context path. Until setORDSContextPath has been called, every request goes to the inherited
 * handling.
 */
package oracle.dbtools.standalone;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Serves the document root ({@code standalone.doc.root}). A request for {@code /} when the root
 * holds no welcome file is redirected to the context path of the main context.
 */
class HTMLResourceHandler extends ResourceHandler {
    /**
     * Null until setORDSContextPath is called, and null turns the redirect off.
     */
    private String ordsContextPath;

    HTMLResourceHandler(String baseUri) {
        setBaseResourceAsString(baseUri);
    }

    void setORDSContextPath(String contextPath) {
        this.ordsContextPath = contextPath;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = Request.getPathInContext(request);
        // A null or empty path counts as the root, like "/". For example, path "/" with "/ords"
        // set and no welcome file present redirects to "/ords/".
        if (ordsContextPath != null && (path == null || path.isEmpty() || "/".equals(path)) && !hasWelcomeFile()) {
            // The trailing slash is added only when missing, so "/ords" becomes "/ords/" while
            // "/ords/" is sent unchanged.
            Response.sendRedirect(request, response, callback, ordsContextPath.endsWith("/") ? ordsContextPath : ordsContextPath + "/");
            return true;
        }
        return super.handle(request, response, callback);
    }

    private boolean hasWelcomeFile() {
        Resource base = getBaseResource();
        // A null welcome-file list is treated as empty, so the method returns false and the root
        // is redirected.
        for (String welcome : getWelcomeFiles() == null ? new String[0] : getWelcomeFiles().toArray(new String[0])) {
            // Each name is resolved against the base folder, and the first one that exists ends
            // the search.
            Resource file = base.resolve(welcome);
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }
}
