package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

/**
 * A servlet that decides for itself which requests it handles.
 */
public interface DispatchableServlet extends Dispatchable<ServletRequest> {
    /**
     * Handles a request this servlet was chosen for
     * @param score the score {@link #canDispatch} gave the request
     * @param request the request
     * @param response the response
     * @throws ServletException if the request cannot be handled
     * @throws IOException if reading or writing fails
     */
    void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
