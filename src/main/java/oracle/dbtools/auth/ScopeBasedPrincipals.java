package oracle.dbtools.auth;

import java.security.Principal;
import java.util.List;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builders and converters for {@link ScopeBasedPrincipal} instances.
 */
@Provides
@ApplicationScoped
public class ScopeBasedPrincipals {

    /**
     * <p>Creates a principal builder with the given name.</p>
     * @param name not null.
     * @return an end user builder with no scopes.
     */
    public ScopeBasedPrincipal.Builder builder(final String name) {
        return new ScopeBasedPrincipalImpl.Builder(name);
    }

    /**
     * <p>Returns the principal that the given principals describe, as an authentication result
     * lists them: the first is the identity, the scopes are the {@link PartyType#SCOPE} principals
     * and the scopes of any principal that was granted scopes.</p>
     * @param principals not null.
     * @return the principal, or null when there are no principals.
     */
    public ScopeBasedPrincipal principal(final Iterable<Principal> principals) {
        // The first principal gives the identity; later ones can only add scopes.
        ScopeBasedPrincipal.Builder builder = null;
        for (final Principal principal : principals) {
            if (builder == null) {
                // Copies the first principal's name, domain, party type and any scopes it holds.
                builder = new ScopeBasedPrincipalImpl.Builder(principal);
            } else if (principal instanceof HasScopesPrincipal) {
                // Scopes from later principals are merged; the builder's set drops duplicates.
                builder.add(((HasScopesPrincipal) principal).scopes());
            } else if (principal instanceof PartyPrincipal && ((PartyPrincipal) principal).partyType() == PartyType.SCOPE) {
                // A SCOPE principal contributes its name as a scope; other later principals are
                // ignored.
                builder.add(List.of(principal.getName()));
            }
        }
        // An empty list gives null.
        return builder == null ? null : builder.build();
    }
}
