package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * The mapping of a tenant: the requests of one host (or URL) and the databases that serve them.
 */
public interface TenantMapping {
    /**
     * Handle a request of the tenant: map it to what serves it and pass it on
     * @param request the request
     * @param response the response
     * @param chain what handles the mapped request
     * @throws IOException if reading or writing fails
     * @throws ServletException if the request cannot be handled
     */
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    /**
     * @return the tenant, for logging and tracing; empty when the mapping names none
     */
    default Optional<TenantIdentifier> tenant() {
        // Implementations that name no tenant need not override this. Callers that log or trace
        // the tenant must handle the empty result.
        return Optional.empty();
    }

    /**
     * Loads the tenant mapping of an identifier from where the configuration keeps them. Each
     * loader serves one kind of configuration and finds nothing in the others.
     */
    interface Loader {
        /**
         * @param id the identifier of the tenant
         * @return its mapping, empty when this loader knows of none
         * @throws IOException if the configuration cannot be read
         */
        Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException;

        /**
         * Marks a load failure that may be the fault of a remote configuration server.
         */
        interface ExceptionTrait {
            /**
             * @return true when the remote configuration server failed
             */
            boolean isRemoteServerError();
        }
    }
}
