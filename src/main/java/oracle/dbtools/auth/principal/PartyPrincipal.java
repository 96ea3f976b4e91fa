package oracle.dbtools.auth.principal;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * A principal that knows which kind of party it is and which identity domain it belongs to.
 */
public interface PartyPrincipal extends Principal {

    /**
     * @return the identity domain of the principal, never null.
     */
    IdentityDomain identityDomain();

    /**
     * @return the kind of party of the principal.
     */
    PartyType partyType();

    /**
     * @return a builder seeded with the properties of this principal.
     */
    PartyPrincipal.Builder modify();

    /**
     * Builds {@link PartyPrincipal} instances.
     */
    interface Builder {
        /**
         * @param identityDomain the identity domain, null for none.
         * @return this builder.
         */
        Builder identityDomain(final IdentityDomain identityDomain);

        /**
         * @param identityDomain the name of the identity domain, null for none.
         * @param identityService the identity service of the domain, can be null.
         * @return this builder.
         */
        Builder identityDomain(final String identityDomain, final String identityService);

        /**
         * @param name the name of the principal. Required.
         * @return this builder.
         */
        Builder name(final String name);

        /**
         * @param partyType the kind of party.
         * @return this builder.
         */
        Builder partyType(final PartyType partyType);

        /**
         * @return the principal.
         */
        PartyPrincipal build();
    }
}
