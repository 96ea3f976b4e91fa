package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;

/**
 * Ties requests to the scope of services they are handled in.
 */
public interface ServletRequests {
    /**
     * The shared instance, for code that is not built by the container
     * @return the instance
     */
    static ServletRequests getInstance() {
        // Returns the same stateless object as the other getInstance methods, not one built by the
        // container.
        return HttpRequestsBootstrap.INSTANCE;
    }

    /**
     * A copy of a request handled in a scope: the scope is its {@link Services#SERVICES_ATTRIBUTE}
     * and its {@link oracle.dbtools.plugin.api.di.InstanceLocator#INSTANCE_LOCATOR_ATTRIBUTE}
     * @param request the request
     * @param services the scope
     * @return the copy
     */
    HttpServletRequest services(HttpServletRequest request, Services services);

    /**
     * The scope a request is handled in
     * @param request the request
     * @return the scope, or null when it has none
     */
    Services services(ServletRequest request);
}
