package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Maps requests to what serves them: the request is handled in a scope of services of its own (the
 * connections and settings of its target), with its context path taking in the mapped base path.
 */
public interface URLMapping {
    /**
     * Handle a request through this mapping: resolve it, open the mapping's scope and pass the
     * mapped request on
     * @param request the request
     * @param response the response
     * @param chain what handles the mapped request
     * @throws IOException if reading or writing fails
     * @throws ServletException if the request cannot be handled
     */
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    /**
     * The most specific mapping of a request
     * @param request the request
     * @return the mapping, this one when it is the most specific, null when no mapping serves the
     *         request
     * @throws TargetNotAvailableException if the target cannot be asked
     */
    URLMapping resolve(ServletRequest request) throws TargetNotAvailableException;

    /**
     * A copy of this mapping that looks up again what it has learnt about its target
     * @return the mapping
     */
    URLMapping refresh();

    /**
     * @return the mapper of the requests this mapping serves
     */
    RequestMapper mapper();
}
