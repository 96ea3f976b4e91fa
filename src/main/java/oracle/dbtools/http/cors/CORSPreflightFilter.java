package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Answers CORS preflight requests ({@code OPTIONS} with {@code Origin} and
 * {@code Access-Control-Request-Method}): the request is dispatched as the method it asks about,
 * marked with the {@code isPreflight} attribute, so routing and {@link CORSDispatchHook} judge it
 * like the real request; when they accept it, the answer lists what the browser may send.
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.HOST_HEADER - 1)
public class CORSPreflightFilter extends HttpFilter {
    private static final String PREFLIGHT_ATTRIBUTE = "isPreflight";
    /**
     * The value is in seconds: 1800 is 30 minutes, the time a browser may cache this preflight
     * answer.
     */
    private static final String MAX_AGE = "1800";

    private final HttpRequests requests;

    @Inject
    CORSPreflightFilter(final HttpRequests requests) {
        this.requests = requests;
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        String method = request.getHeader(HttpHeader.ACCESS_CONTROL_REQUEST_METHOD.text());
        // All three conditions are needed. A plain OPTIONS request, or one without an Origin,
        // passes through unchanged.
        if (!HttpMethod.OPTIONS.equals(request.getMethod()) || method == null
                || request.getHeader(HttpHeader.ORIGIN.text()) == null) {
            chain.doFilter(request, response);
            return;
        }
        // The request is dispatched as the method it asks about, so routing picks the same
        // resource the real request would reach.
        HttpServletRequest preflight = requests.modify(request).method(method)
                .addAttribute(PREFLIGHT_ATTRIBUTE, Boolean.TRUE).build();
        try {
            chain.doFilter(preflight, response);
        } catch (PreflightAccepted accepted) {
            response.setStatus(200);
            response.setHeader(HttpHeader.ACCESS_CONTROL_ALLOW_ORIGIN.text(), request.getHeader(HttpHeader.ORIGIN.text()));
            response.setHeader(HttpHeader.ACCESS_CONTROL_ALLOW_CREDENTIALS.text(), "true");
            // Only the single method that was asked about is allowed.
            response.setHeader(HttpHeader.ACCESS_CONTROL_ALLOW_METHODS.text(), method);
            String headers = request.getHeader(HttpHeader.ACCESS_CONTROL_REQUEST_HEADERS.text());
            if (headers != null) {
                // The requested headers are echoed back unchanged, so every header asked for is
                // allowed.
                response.setHeader(HttpHeader.ACCESS_CONTROL_ALLOW_HEADERS.text(), headers);
            }
            response.setHeader(HttpHeader.ACCESS_CONTROL_MAX_AGE.text(), MAX_AGE);
            // The Allow-Origin value depends on the requesting origin, so caches must key the
            // answer on Origin.
            response.setHeader(HttpHeader.VARY.text(), HttpHeader.ORIGIN.text());
            response.setContentLength(0);
        }
    }

    static boolean isPreflight(final HttpServletRequest request) {
        // An absent attribute, or one that is not a Boolean, means the request is not a preflight.
        return Boolean.TRUE.equals(request.getAttribute(PREFLIGHT_ATTRIBUTE));
    }

    /**
     * Thrown by {@link CORSDispatchHook} once a preflight request's origin has passed, so the
     * resource itself is not called.
     */
    static final class PreflightAccepted extends ServletResponseException {
        private static final long serialVersionUID = 1L;

        PreflightAccepted() {
            super(200, USER_ERROR);
        }
    }
}
