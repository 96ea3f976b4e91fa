package oracle.dbtools.http.filters;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The chain of every registered {@link Filter}, in {@code @Priority} order: lower rings first,
 * within a ring higher values first (see {@link StreamingFiltersOrder}).
 */
@Provides
public class Filters {
    private final List<Filter> filters;

    @Inject
    Filters(final Iterable<Filter> filters) {
        // the container hands them in priority order
        List<Filter> ordered = new ArrayList<>();
        // Copied into a list so the order is fixed and each position can be indexed.
        filters.forEach(ordered::add);
        this.filters = ordered;
    }

    /**
     * Runs the request through the filters, then through {@code last}
     * @param request the request
     * @param response the response
     * @param last what handles the request after the filters
     * @throws IOException if reading or writing fails
     * @throws ServletException if the request cannot be handled
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain last)
            throws IOException, ServletException {
        // A new chain is started per request; the filter list is the only state the requests
        // share.
        new Chain(last, 0).doFilter(request, response);
    }

    /**
     * The rest of the chain from one position; a filter may run it more than once.
     */
    private final class Chain implements FilterChain {
        private final FilterChain last;
        private final int position;

        Chain(final FilterChain last, final int position) {
            this.last = last;
            this.position = position;
        }

        @Override
        public void doFilter(final ServletRequest request, final ServletResponse response) throws IOException, ServletException {
            if (position < filters.size()) {
                // Each step gets a new Chain, so a filter that calls chain.doFilter twice reruns
                // the rest from the same position.
                filters.get(position).doFilter(request, response, new Chain(last, position + 1));
            } else {
                // With no filters, the request goes straight to last.
                last.doFilter(request, response);
            }
        }
    }
}
