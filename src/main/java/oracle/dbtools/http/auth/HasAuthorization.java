package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A source of the authorization constraint of a request.
 */
public interface HasAuthorization {
    /**
     * @param request a request
     * @return the constraint it must meet, or null when this source has none for it
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
