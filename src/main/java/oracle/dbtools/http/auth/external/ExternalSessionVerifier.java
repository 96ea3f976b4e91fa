package oracle.dbtools.http.auth.external;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A provider of sessions established outside the server, e.g. by a trusted front end, that
 * tells who the user of a request is.
 */
public interface ExternalSessionVerifier {
    /**
     * @param request a request
     * @return the principal of the external session of the request, or null when it has none
     */
    RoleBasedPrincipal externalPrincipal(HttpServletRequest request);
}
