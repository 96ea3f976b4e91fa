package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * A filter of HTTP requests. Filters are registered with {@code @Provides} and run in
 * {@code @Priority} order (see {@link Filters}); one instance serves every request, so request
 * scoped services are looked up through {@link #requestScope}.
 */
public abstract class HttpFilter implements Filter {

    @Override
    public final void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // These casts throw ClassCastException for a non-HTTP request or response.
        HttpServletRequest req = (HttpServletRequest) request;
        // response() runs on every request before the subclass sees it, so a subclass can attach
        // per-response listeners.
        doFilter(req, response(req, (HttpServletResponse) response), chain);
    }

    /**
     * Filters a request
     * @param request the request
     * @param response the response
     * @param chain the rest of the filters and the dispatcher
     * @throws IOException if reading or writing fails
     * @throws ServletException if the request cannot be handled
     */
    protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    /**
     * The response handed to {@link #doFilter(HttpServletRequest, HttpServletResponse, FilterChain)}
     * @param request the request
     * @param response the response
     * @return the response itself, unless a subclass observes it
     */
    HttpServletResponse response(final HttpServletRequest request, final HttpServletResponse response) {
        // Package-private, so only classes in this package can override it.
        return response;
    }

    /**
     * @param request the request
     * @return the services of the request's scope
     */
    protected Services requestScope(final HttpServletRequest request) {
        // Looked up on each call rather than held in a field, because one filter instance serves
        // every request.
        return ServletRequests.getInstance().services(request);
    }
}
