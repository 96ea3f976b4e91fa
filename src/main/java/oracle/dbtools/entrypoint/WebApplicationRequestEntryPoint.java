/*
 * Gets the request dispatcher once, when the servlet starts, from the application context that
 * WebApplicationEntryPoint stored as a context attribute, and passes every request to it together
 * with this servlet's config.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * The servlet that receives every request of the web application and hands it to the
 * {@link WebApplicationRequestDispatcher} of the application context.
 */
public class WebApplicationRequestEntryPoint extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized; init sets it.
     */
    private transient WebApplicationRequestDispatcher dispatcher;

    @Override
    public void init() throws ServletException {
        Object app = getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (!(app instanceof ApplicationContext)) {
            // Because init throws, the container does not put the servlet into service, so service
            // never runs with a null dispatcher.
            throw new UnavailableException("The application context was not built");
        }
        dispatcher = ((ApplicationContext) app).services().acquire(WebApplicationRequestDispatcher.class);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        dispatcher.service(getServletConfig(), request, response);
    }
}
