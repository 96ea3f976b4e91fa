package oracle.dbtools.auth;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.auth.roles.RolesResolver;

/**
 * A party principal that carries the roles it holds.
 */
public interface RoleBasedPrincipal extends PartyPrincipal, HasRolesPrincipal, RolesResolver {

    /**
     * Narrowed so that a modified copy can still add, remove or clear roles.
     */
    @Override
    public RoleBasedPrincipal.Builder modify();

    /**
     * Every override narrows the return type, so chained calls keep the role setters available.
     */
    public interface Builder extends PartyPrincipal.Builder {
        @Override
        public RoleBasedPrincipal.Builder identityDomain(final IdentityDomain domain);

        /**
         * The identity service may be null; only the domain name is then set.
         */
        @Override
        public RoleBasedPrincipal.Builder identityDomain(final String identityDomain, final String identityService);

        @Override
        public RoleBasedPrincipal.Builder name(final String name);

        @Override
        public RoleBasedPrincipal.Builder partyType(final PartyType partyType);

        /**
         * @param roles roles to add. Required.
         * @return this builder.
         */
        public RoleBasedPrincipal.Builder add(final Iterable<String> roles);

        /**
         * @param roles roles to add. Required.
         * @return this builder.
         */
        public RoleBasedPrincipal.Builder add(final String... roles);

        /**
         * Removes every role.
         * @return this builder.
         */
        public RoleBasedPrincipal.Builder clear();

        /**
         * @param roles roles to remove; roles not held are ignored.
         * @return this builder.
         */
        public RoleBasedPrincipal.Builder remove(final String... roles);

        /**
         * Narrowed so that the built principal exposes its roles without a cast.
         */
        @Override
        public RoleBasedPrincipal build();
    }
}
