package oracle.dbtools.http.cors;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpResponseFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells the browser that a cross origin response may be read: when {@link CORSDispatchHook}
 * allowed the request's origin, the response names it in {@code Access-Control-Allow-Origin}.
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.CORS_RESPONSE_HANDLING)
public class CORSResponseFilter extends HttpResponseFilter {
    /** Request attribute holding the origin that the dispatched resource allows */
    static final String ALLOWED_ORIGIN_ATTRIBUTE = CORSResponseFilter.class.getName() + ".allowedOrigin";

    @Override
    public EntityHeaders onCommitHeaders(final HttpServletRequest request, final EntityHeaders headers) {
        // CORSDispatchHook sets this whenever a request with an Origin header passed validation,
        // including requests from the server's own origin.
        Object origin = request.getAttribute(ALLOWED_ORIGIN_ATTRIBUTE);
        if (origin == null) {
            return headers;
        }
        // These headers are applied when the headers are committed, so they cover whatever the
        // resource wrote. With credentials allowed, the origin must be named exactly, never "*".
        // Vary stops caches from serving one origin's response to another.
        return headers.modify()
                .set(HttpHeader.ACCESS_CONTROL_ALLOW_ORIGIN, origin.toString())
                .set(HttpHeader.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true")
                .set(HttpHeader.VARY, HttpHeader.ORIGIN.text())
                .build();
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // Nothing happens here; the headers are added in onCommitHeaders.
        chain.doFilter(request, response);
    }
}
