/*
 * Servlet filter that, with HTTPS enforcement on, answers any request that the transport check
 * reports as not secure with a redirect to the https form of its URL and stops the chain there.
 * Otherwise the request passes on unchanged. The setting and the transport check arrive by
 * injection, and the filter's place in the chain is set by its priority.
 */
package oracle.dbtools.http.secure;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * With {@code security.forceHTTPS} on, redirects every request that did not come over HTTPS to the
 * same URL with the https scheme.
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.FORCE_HTTPS)
public class ForceHttpsFilter extends HttpFilter {
    private final boolean forceHttps;
    private final TransportValidation transport;

    @Inject
    ForceHttpsFilter(@Named(HttpSettings.FORCE_HTTPS) final boolean forceHttps, final TransportValidation transport) {
        this.forceHttps = forceHttps;
        this.transport = transport;
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // Both conditions must hold, and with the setting off the transport check is not consulted
        // at all.
        if (forceHttps && !transport.isSecure(request)) {
            UriRequest uri = UriRequest.uriRequest(request);
            String query = uri.getQueryString();
            response.sendRedirect("https://" + uri.getServerName() + uri.getRequestURI() + (query == null ? "" : "?" + query));
            // Returning without calling the chain keeps later filters and the servlet from running
            // on the insecure request.
            return;
        }
        chain.doFilter(request, response);
    }
}
