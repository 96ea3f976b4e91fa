package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the responses that filters and servlets write to.
 */
public interface HttpResponses {
    /**
     * The shared instance, for code that is not built by the container
     * @return the instance
     */
    static HttpResponses getInstance() {
        // Returns the same stateless object as the other getInstance methods, not one built by the
        // container.
        return HttpRequestsBootstrap.INSTANCE;
    }

    /**
     * Wraps a container response so its state can be read back and its commit observed
     * @param request the request
     * @param response the container response
     * @return a {@link NormalizedServletResponse}
     */
    HttpServletResponse normalize(HttpServletRequest request, HttpServletResponse response);

    /**
     * An in-memory response for a request that has no container
     * @param request the request
     * @return the response
     */
    SyntheticHttpResponse response(HttpServletRequest request);
}
