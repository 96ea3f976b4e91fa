package oracle.dbtools.http.servlet;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;

/**
 * The user principal of a request, as the principal types of the authorization model.
 */
public final class HttpServletRequestPrincipal {

    private HttpServletRequestPrincipal() {
    }

    /**
     * @param request a request
     * @return its user principal, as a {@link PartyPrincipal}, or null when the request has none
     */
    public static PartyPrincipal principal(final HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        // Null passes through unchanged. A principal already of the wanted type is returned as it
        // is, not rebuilt.
        if (principal == null || principal instanceof PartyPrincipal) {
            return (PartyPrincipal) principal;
        }
        // Any other principal is rebuilt from the original, giving a new object on each call.
        return PartyPrincipals.instance().builder(principal).build();
    }

    /**
     * @param request a request
     * @return its user principal, as a {@link RoleBasedPrincipal}, or null when the request has none
     */
    public static RoleBasedPrincipal roleBasedPrincipal(final HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        if (principal == null || principal instanceof RoleBasedPrincipal) {
            return (RoleBasedPrincipal) principal;
        }
        return PRINCIPALS.builder(principal).build();
    }

    /**
     * Used only inside methods, so its place after them makes no difference to initialisation.
     */
    private static final RoleBasedPrincipals PRINCIPALS = new RoleBasedPrincipals();
}
