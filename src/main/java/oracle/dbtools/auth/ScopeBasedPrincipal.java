package oracle.dbtools.auth;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.auth.scopes.ScopeResolver;

/**
 * A party principal that carries the scopes it was granted.
 */
public interface ScopeBasedPrincipal extends PartyPrincipal, HasScopesPrincipal, ScopeResolver {

    /**
     * Narrowed so that a modified copy can still add scopes.
     */
    @Override
    public ScopeBasedPrincipal.Builder modify();

    /**
     * Every override narrows the return type, so chained calls keep the scope setters available.
     */
    public interface Builder extends PartyPrincipal.Builder {
        @Override
        public ScopeBasedPrincipal.Builder identityDomain(final IdentityDomain domain);

        @Override
        public ScopeBasedPrincipal.Builder identityDomain(final String identityDomain, final String identityService);

        @Override
        public ScopeBasedPrincipal.Builder name(final String name);

        @Override
        public ScopeBasedPrincipal.Builder partyType(final PartyType partyType);

        /**
         * @param scopes scopes to add. Required.
         * @return this builder.
         */
        public ScopeBasedPrincipal.Builder add(final Iterable<String> scopes);

        /**
         * Narrowed so that the built principal exposes its scopes without a cast.
         */
        @Override
        public ScopeBasedPrincipal build();
    }
}
