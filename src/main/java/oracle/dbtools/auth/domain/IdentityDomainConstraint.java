package oracle.dbtools.auth.domain;

import java.security.Principal;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Authorizes only the principals of one identity domain. A request without a principal is left to
 * the other constraints.
 */
public class IdentityDomainConstraint implements AuthorizationConstraint {
    private final IdentityDomain identityDomain;

    /**
     * @param identityDomain the identity domain principals must belong to. Required.
     */
    public IdentityDomainConstraint(final IdentityDomain identityDomain) {
        this.identityDomain = identityDomain;
    }

    @Override
    public boolean authorized(final Principal principal) {
        if (principal == null) {
            // An anonymous request passes here; whether authentication is needed is decided by
            // other constraints.
            return true;
        }
        // A principal that is not a PartyPrincipal is always refused, even when this constraint's
        // domain is none.
        return principal instanceof PartyPrincipal && identityDomain.equals(((PartyPrincipal) principal).identityDomain());
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        // A shared empty array: a refusal by this constraint adds no challenge to the response.
        return NO_CHALLENGES;
    }

    @Override
    public String name() {
        return "IdentityDomain:" + identityDomain;
    }

    @Override
    public String toString() {
        return name();
    }

    private static final AuthenticationChallenge[] NO_CHALLENGES = new AuthenticationChallenge[0];
}
