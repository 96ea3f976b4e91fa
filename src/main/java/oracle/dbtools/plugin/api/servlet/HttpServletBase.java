package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Base of the servlets that the server dispatches through their {@code @Dispatches} routes.
 */
public abstract class HttpServletBase extends HttpServlet implements HasDynamicAuthorization {
    private static final long serialVersionUID = 1L;

    /**
     * The route's own constraints apply unless a servlet overrides this
     */
    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // Returns the marker, not null, so the route's own constraints apply; null would mean no
        // constraint at all.
        return USE_DEFAULT_CONSTRAINTS;
    }
}
