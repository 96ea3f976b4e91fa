package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A servlet that decides per request which constraint authorizes it.
 */
public interface HasDynamicAuthorization {
    /**
     * Returned by {@link #getConstraint(HttpServletRequest)} to keep the constraints of the route
     */
    AuthorizationConstraint USE_DEFAULT_CONSTRAINTS = new AuthorizationConstraint() {
        @Override
        public boolean authorized(Principal principal) {
            // Always true. This is a marker for the route's own constraints; applied as a
            // constraint itself, it would admit every principal.
            return true;
        }

        @Override
        public String name() {
            return "USE_DEFAULT_CONSTRAINTS";
        }

        @Override
        public AuthenticationChallenge[] challenges() {
            // A new empty array on each call, so no caller can fill an array shared with other
            // callers.
            return new AuthenticationChallenge[0];
        }
    };

    /**
     * The constraint that authorizes a request
     * @param request the request
     * @return the constraint, {@link #USE_DEFAULT_CONSTRAINTS}, or null for none
     * @throws ServletException if the request is invalid
     * @throws IOException if reading the request fails
     */
    AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException;
}
