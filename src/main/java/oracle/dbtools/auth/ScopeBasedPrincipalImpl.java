/*
 * Party principal with an ordered scope list fixed when it is built: the nested builder collects
 * scopes in an insertion-ordered set, and build copies it into an unmodifiable list the principal
 * keeps. modify returns a builder seeded from this principal, so adding scopes makes a new
 * principal and leaves this one unchanged. Equality, hashing and the text form extend the party
 * versions with the scope list.
 */
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipalImpl;
import oracle.dbtools.auth.principal.PartyType;

/**
 * Default ScopeBasedPrincipal implementation.
 */
class ScopeBasedPrincipalImpl extends PartyPrincipalImpl implements ScopeBasedPrincipal {

    private ScopeBasedPrincipalImpl(final String name, final IdentityDomain identityDomain, final PartyType partyType, final List<String> scopes) {
        super(name, identityDomain, partyType);
        this.scopes = scopes;
    }

    @Override
    public boolean doesUserHaveScope(final String scope) {
        // Exact string match against the built list; a scope never added, or one that differs only
        // in case, gives false.
        return scopes.contains(scope);
    }

    @Override
    public boolean equals(final Object obj) {
        // Scope lists compare in order, so [read, write] and [write, read] make two principals
        // unequal.
        return super.equals(obj) && scopes.equals(((ScopeBasedPrincipalImpl) obj).scopes);
    }

    @Override
    public int hashCode() {
        // Scopes join the party hash so principals that equals accepts share a hash.
        return 31 * super.hashCode() + scopes.hashCode();
    }

    @Override
    public ScopeBasedPrincipalImpl.Builder modify() {
        return new ScopeBasedPrincipalImpl.Builder(this);
    }

    @Override
    public Iterable<String> scopes() {
        return scopes;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append('{');
        // The base fills in the party fields, then the scopes follow, as in {..., scopes: [read]}.
        super.toString(b);
        b.append(", scopes: ");
        b.append(scopes);
        b.append('}');
        return b.toString();
    }

    static class Builder extends PartyPrincipalImpl.Builder implements ScopeBasedPrincipal.Builder {
        /**
         * Copies the scopes of a principal that was granted scopes.
         */
        Builder(final Principal existing) {
            super(existing);
            if (existing instanceof HasScopesPrincipal) {
                // Field initializers run right after super(existing), so the scopes set exists
                // here; a principal without scopes leaves it empty.
                add(((HasScopesPrincipal) existing).scopes());
            }
        }

        Builder(final String name) {
            super(name);
        }

        @Override
        public ScopeBasedPrincipalImpl.Builder add(final Iterable<String> scopes) {
            for (final String scope : scopes) {
                this.scopes.add(scope);
            }
            return this;
        }

        @Override
        public ScopeBasedPrincipal build() {
            // The copy detaches the built principal from this builder, so scopes added later only
            // affect the next build; adding [read, read, write] gives [read, write].
            return new ScopeBasedPrincipalImpl(name, identityDomain, partyType, Collections.unmodifiableList(new ArrayList<>(scopes)));
        }

        // overrides

        @Override
        public ScopeBasedPrincipalImpl.Builder identityDomain(final IdentityDomain identityDomain) {
            super.identityDomain(identityDomain);
            return this;
        }

        @Override
        public ScopeBasedPrincipalImpl.Builder identityDomain(final String identityDomain, final String identityService) {
            super.identityDomain(identityDomain, identityService);
            return this;
        }

        @Override
        public ScopeBasedPrincipalImpl.Builder name(final String name) {
            super.name(name);
            return this;
        }

        @Override
        public ScopeBasedPrincipalImpl.Builder partyType(final PartyType partyType) {
            super.partyType(partyType);
            return this;
        }

        /**
         * Insertion ordered and without duplicates.
         */
        private final Set<String> scopes = new LinkedHashSet<>();
    }

    private final List<String> scopes;

    private static final long serialVersionUID = 1L;
}
