package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;

/**
 * Makes modified copies of requests.
 */
public interface HttpRequests {
    /**
     * The shared instance, for code that is not built by the container
     * @return the instance
     */
    static HttpRequests getInstance() {
        // Returns the static instance rather than one built by the container; it holds no state,
        // so both behave alike.
        return HttpRequestsBootstrap.INSTANCE;
    }

    /**
     * A builder of a modified copy of a request
     * @param request the request
     * @return the builder
     */
    HttpServletRequestBuilder modify(ServletRequest request);
}
