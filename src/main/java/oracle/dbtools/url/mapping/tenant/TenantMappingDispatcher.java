package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.TargetNotAvailableException;

/**
 * Hands a request to a tenant mapping. When the mapping's target fails in a way that may come
 * from out of date mapping data (credentials, configuration, network), and nothing has been
 * written yet, the mapping is loaded again and the request handed to the new one, once.
 * @param <T> the mapping type
 */
public class TenantMappingDispatcher<T extends TenantMapping> {
    private final Log log;
    private final Refresher<T> refresher;

    /**
     * @param log the log
     * @param refresher loads a mapping again
     */
    public TenantMappingDispatcher(final Log log, final Refresher<T> refresher) {
        this.log = log;
        this.refresher = refresher;
    }

    /**
     * @param mapping the mapping of the request, null when there is none
     * @param request the request
     * @param response the response
     * @param chain what handles the mapped request
     * @throws IOException if reading or writing fails
     * @throws ServletException if the request cannot be handled
     * @throws TenantMappingNotFoundException if there is no mapping
     */
    public void dispatch(final T mapping, final HttpServletRequest request, final HttpServletResponse response,
            final FilterChain chain) throws IOException, ServletException {
        // A request with no mapping ends as a 404 before any target is tried.
        if (mapping == null) {
            throw new TenantMappingNotFoundException(request.getRequestURI());
        }
        try {
            mapping.doFilter(request, response, chain);
        } catch (final TargetNotAvailableException e) {
            // Retries only while nothing has reached the client and the error says the mapping
            // data may be out of date. In every other case the original failure stands.
            if (response.isCommitted() || e.error() == null || !e.error().mayHaveStaleMetadata()) {
                throw e;
            }
            final Optional<T> refreshed = refresher.refresh(request, mapping);
            // Getting the same instance back means nothing new was loaded, so a retry would fail
            // the same way. The original exception is rethrown.
            if (refreshed.isEmpty() || refreshed.get() == mapping) {
                throw e;
            }
            log.fine("Retrying with the reloaded mapping after: " + e.getMessage());
            // The retry is not wrapped in a catch, so a second failure propagates and there is
            // never a third attempt.
            refreshed.get().doFilter(request, response, chain);
        }
    }

    /**
     * Loads a tenant mapping again.
     * @param <T> the mapping type
     */
    @FunctionalInterface
    public interface Refresher<T> {
        /**
         * @param request the request the mapping failed for
         * @param existing the mapping that failed
         * @return the mapping now in force, empty when there is none
         */
        Optional<T> refresh(HttpServletRequest request, T existing);
    }
}
