/*
 * Party principal that holds an ordered role list fixed when it is built: the nested builder
 * gathers roles in an insertion-ordered set, and build copies that set into an unmodifiable list
 * the principal keeps. modify starts a builder seeded from this principal, so edits produce a new
 * principal and leave this one as it is. equals, hashCode and toString extend the party versions
 * with the role list.
 */
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipalImpl;
import oracle.dbtools.auth.principal.PartyType;

/**
 * Default RoleBasedPrincipal implementation.
 */
class RoleBasedPrincipalImpl extends PartyPrincipalImpl implements RoleBasedPrincipal {

    private RoleBasedPrincipalImpl(final String name, final IdentityDomain identityDomain, final PartyType partyType, final List<String> roles) {
        super(name, identityDomain, partyType);
        this.roles = roles;
    }

    @Override
    public boolean equals(final Object obj) {
        // Roles compare as lists, so order counts: roles [a, b] and [b, a] make the principals
        // unequal even when the party fields match.
        return super.equals(obj) && roles.equals(((RoleBasedPrincipalImpl) obj).roles);
    }

    @Override
    public int hashCode() {
        // Mixes the role list into the party hash, so principals that equals accepts get the same
        // hash.
        return 31 * super.hashCode() + roles.hashCode();
    }

    @Override
    public boolean isUserInRole(final String role) {
        // Exact, case-sensitive match against the built list; a role never added gives false.
        return roles.contains(role);
    }

    @Override
    public RoleBasedPrincipalImpl.Builder modify() {
        return new RoleBasedPrincipalImpl.Builder(this);
    }

    @Override
    public Iterable<String> roles() {
        return roles;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append('{');
        // The base writes the party fields into b, so the output reads like {..., roles: [a, b]}.
        super.toString(b);
        b.append(", roles: ");
        b.append(roles);
        b.append('}');
        return b.toString();
    }

    static class Builder extends PartyPrincipalImpl.Builder implements RoleBasedPrincipal.Builder {
        /**
         * Copies the roles of a principal that holds roles.
         */
        Builder(final Principal existing) {
            super(existing);
            // The roles set already exists here, because field initializers run as soon as
            // super(existing) returns; a principal without roles leaves the builder with none.
            if (existing instanceof HasRolesPrincipal) {
                add(((HasRolesPrincipal) existing).roles());
            }
        }

        Builder(final String name) {
            super(name);
        }

        @Override
        public RoleBasedPrincipalImpl.Builder add(final Iterable<String> roles) {
            for (final String role : roles) {
                this.roles.add(role);
            }
            return this;
        }

        @Override
        public RoleBasedPrincipalImpl.Builder add(final String... roles) {
            return add(Arrays.asList(roles));
        }

        @Override
        public RoleBasedPrincipal build() {
            // Copying the set means later builder calls such as clear or remove never reach a
            // principal already built; add("a", "b", "a") builds roles [a, b].
            return new RoleBasedPrincipalImpl(name, identityDomain, partyType, Collections.unmodifiableList(new ArrayList<>(roles)));
        }

        @Override
        public RoleBasedPrincipalImpl.Builder clear() {
            roles.clear();
            return this;
        }

        @Override
        public RoleBasedPrincipalImpl.Builder remove(final String... roles) {
            // Roles not in the set are skipped, and the rest keep the order they were added in.
            this.roles.removeAll(Arrays.asList(roles));
            return this;
        }

        // overrides

        @Override
        public RoleBasedPrincipalImpl.Builder identityDomain(final IdentityDomain identityDomain) {
            super.identityDomain(identityDomain);
            return this;
        }

        @Override
        public RoleBasedPrincipalImpl.Builder identityDomain(final String identityDomain, final String identityService) {
            super.identityDomain(identityDomain, identityService);
            return this;
        }

        @Override
        public RoleBasedPrincipalImpl.Builder name(final String name) {
            super.name(name);
            return this;
        }

        @Override
        public RoleBasedPrincipalImpl.Builder partyType(final PartyType partyType) {
            super.partyType(partyType);
            return this;
        }

        /**
         * Insertion ordered and without duplicates.
         */
        private final Set<String> roles = new LinkedHashSet<>();
    }

    private final List<String> roles;

    private static final long serialVersionUID = 1L;
}
