/*
 * Strips the Service-Worker-Allowed header from every response unless the injected
 * security.serviceWorkerAllowed setting is ANY. The check runs in onCommitHeaders; doFilter only
 * passes the request on.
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

import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpResponseFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Priority(ring=0, value=2147483641)
@Provides(Filter.class)
public class ServiceWorkerAllowedResponseFilter extends HttpResponseFilter {

    @Inject
    ServiceWorkerAllowedResponseFilter(@Named("security.serviceWorkerAllowed") ServiceWorkerAllowedPolicy serviceWorkerAllowedPolicy) {
        this.serviceWorkerAllowedPolicy = serviceWorkerAllowedPolicy;
    }

    @Override
    public EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers) {
        // ANY keeps whatever Service-Worker-Allowed value the application set.
        if(serviceWorkerAllowedPolicy == ServiceWorkerAllowedPolicy.ANY) {
            return headers;
        }
        // OFF, and also a null setting, rebuild the headers without Service-Worker-Allowed, even
        // when the header was never present.
        return headers.modify()
                .remove(SERVICE_WORKER_ALLOWED)
                .build();
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    /**
     * Standard HTTP header limiting a service worker scope
     */
    private static final String SERVICE_WORKER_ALLOWED = "Service-Worker-Allowed";

    /**
     * Fixed at construction, so changing the setting needs a new filter instance.
     */
    private final ServiceWorkerAllowedPolicy serviceWorkerAllowedPolicy;
}
