package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Runs after a request has been dispatched to a servlet and before the servlet handles it; hooks
 * run in {@code @Priority} order, higher values first (see {@link DispatchHookOrder}).
 */
public interface DispatchHook {
    /**
     * @param servlet the servlet that will handle the request
     * @param request the request
     * @param response the response
     * @return the request to hand on, possibly a modified copy
     * @throws ServletResponseException to refuse the request
     * @throws IOException if writing the response fails
     */
    HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws ServletResponseException, IOException;
}
