package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles every request that reaches the web application.
 */
public interface WebApplicationRequestDispatcher {
    /**
     * Handle a request
     * @param servletConfig the configuration of the servlet that received the request
     * @param request the request
     * @param response the response
     * @throws ServletException if the request cannot be handled
     * @throws IOException if reading or writing fails
     */
    void service(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
