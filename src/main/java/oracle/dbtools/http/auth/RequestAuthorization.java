package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The authorization of a request: the constraints it must meet, kept on the request, and the
 * check of its principal against them.
 */
public interface RequestAuthorization {
    /**
     * @param request a request
     * @param constraint a further constraint it must meet
     * @return a copy of the request carrying the constraint
     */
    HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint);

    /**
     * @param request a request
     * @return the constraint the registered authorization providers put on it, or null
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);

    /**
     * @param request a request
     * @param response its response
     * @return the request, marked authorized
     * @throws oracle.dbtools.http.errors.UnauthorizedException when its principal does not meet a constraint
     */
    HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response);

    /**
     * @param request a request
     * @return true when it carries no constraint
     */
    boolean isPublicResource(HttpServletRequest request);
}
