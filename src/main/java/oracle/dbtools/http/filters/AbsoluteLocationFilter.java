/*
 * Rewrites relative Location and Content-Location headers to absolute ones at the moment the
 * response headers are committed. doFilter only passes the request on. The work happens in
 * onCommitHeaders, which the inherited commit listener calls.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the {@code Location} and {@code Content-Location} of a response absolute before they are
 * sent: a relative location is resolved against the request URI, one starting with {@code ^}
 * against the context path (see {@link UriRequest#resolveLocation}).
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.ABSOLUTE_LOCATION_HANDLING)
public class AbsoluteLocationFilter extends HttpResponseFilter {

    @Override
    public EntityHeaders onCommitHeaders(final HttpServletRequest request, final EntityHeaders headers) {
        // The builder is created only when a header needs rewriting. If both headers are absent or
        // already absolute, the same headers instance is returned, and HttpResponseFilter then
        // writes nothing back.
        EntityHeaders.Builder modified = null;
        for (HttpHeader name : new HttpHeader[] { HttpHeader.LOCATION, HttpHeader.CONTENT_LOCATION }) {
            EntityHeader header = headers.header(name);
            // The ^ is stripped only for the absoluteness test: "^/items" tests as "/items", which
            // is relative. resolveLocation still gets the value with its ^, so it knows to resolve
            // against the context path.
            if (header != null && header.value() != null && !URI.create(header.value().replace("^", "")).isAbsolute()) {
                if (modified == null) {
                    modified = headers.modify();
                }
                // Only the header that needs it is replaced; the other header and all remaining
                // headers keep their values.
                modified.set(name, UriRequest.uriRequest(request).resolveLocation(header.value()));
            }
        }
        return modified == null ? headers : modified.build();
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // This filter does nothing to the request; its effect comes only at header commit.
        chain.doFilter(request, response);
    }
}
