package oracle.dbtools.auth;

import java.security.Principal;

import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default {@link PARBasedPrincipals} implementation.
 */
@Provides
@ApplicationScoped
public class PARBasedPrincipalsProvider implements PARBasedPrincipals {

    @Override
    public PARBasedPrincipal.Builder builder(final String name) {
        // Every builder made here is typed as a PAR party.
        return new PARBasedPrincipalImpl.Builder(name).partyType(PartyType.PAR);
    }

    @Override
    public PARBasedPrincipal.Builder builder(final String principal, final String domain) {
        // Only the domain name is set; the identity service is left null.
        return builder(principal).identityDomain(domain, null);
    }

    /**
     * The PAR principal among the given principals; when there is none, a PAR principal of the
     * name of the first principal, or null when there are no principals.
     */
    @Override
    public PARBasedPrincipal principal(final Iterable<Principal> principals) {
        // A PAR principal anywhere in the list wins over the first one, even if it comes later.
        Principal first = null;
        for (final Principal principal : principals) {
            if (principal instanceof PARBasedPrincipal) {
                return (PARBasedPrincipal) principal;
            }
            if (first == null) {
                first = principal;
            }
        }
        // If there is no PAR principal, the first principal is rebuilt and typed as PAR; an empty
        // list gives null.
        return first == null ? null : new PARBasedPrincipalImpl.Builder(first).partyType(PartyType.PAR).build();
    }

    @Override
    public String toString(final PARBasedPrincipal principal) {
        return principal.toString();
    }
}
