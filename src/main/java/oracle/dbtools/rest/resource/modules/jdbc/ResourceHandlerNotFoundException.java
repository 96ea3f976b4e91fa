package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * The handler a request was dispatched to is no longer published (404).
 */
public class ResourceHandlerNotFoundException extends NotFoundException {
    private static final long serialVersionUID = 1L;

    private final String handler;

    /**
     * @param pattern the route pattern of the handler
     * @param handlerId the id of the handler
     */
    public ResourceHandlerNotFoundException(final RoutePattern pattern, final Number handlerId) {
        // Fixed at construction, e.g. "/hr/emp/:id (42)"; a null pattern or id prints as "null".
        this.handler = pattern + " (" + handlerId + ")";
    }

    @Override
    public String getMessage() {
        return "Resource handler not found: " + handler;
    }
}
