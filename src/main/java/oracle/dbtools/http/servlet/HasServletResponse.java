package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Something that can produce (part of) the response to a request.
 */
public interface HasServletResponse {
    /**
     * Writes to the response
     * @param request the request
     * @param response the response
     * @return true when a response body was written, false when only the status and headers were set
     * @throws ServletException if the response cannot be produced
     * @throws IOException if writing fails
     */
    boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
