/*
 * A catch-all Jetty handler that answers every request it receives with a 404 error and reports
 * the request as handled. Only toString reads the two paths it holds.
 */
package oracle.dbtools.standalone;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * The last handler: answers the requests that no context claimed with 404 Not Found.
 */
class JettyDefaultHandler extends Handler.Abstract {
    private final String contextPath;
    private final String staticContextPath;

    JettyDefaultHandler(String contextPath, String staticContextPath) {
        this.contextPath = contextPath;
        this.staticContextPath = staticContextPath;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
        // Returning true marks the request as finished, so no later handler sees it.
        return true;
    }

    @Override
    public String toString() {
        // A null static path is left out, for example "JettyDefaultHandler[/ords]".
        return "JettyDefaultHandler[" + contextPath + (staticContextPath == null ? "" : ", " + staticContextPath) + "]";
    }
}
