/*
 * Holds an immutable principal that adds a handler id and a redirect URI to the name, identity
 * domain and party type kept by PartyPrincipalImpl. A Builder is created from a name, or by
 * modify() from an existing principal; it collects these values and build() passes them to the
 * private constructor. equals, hashCode and toString each combine the inherited state with the two
 * extra fields.
 */
package oracle.dbtools.auth;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipalImpl;
import oracle.dbtools.auth.principal.PartyType;

/**
 * Default PARBasedPrincipal implementation.
 */
class PARBasedPrincipalImpl extends PartyPrincipalImpl implements PARBasedPrincipal {

    private PARBasedPrincipalImpl(final String name, final IdentityDomain identityDomain, final PartyType partyType, final String redirect, final Number handlerId) {
        super(name, identityDomain, partyType);
        this.redirect = redirect;
        this.handlerId = handlerId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The inherited fields are compared first; the instanceof check after it keeps the cast
        // below from failing, whatever super.equals accepts.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PARBasedPrincipalImpl)) {
            return false;
        }
        final PARBasedPrincipalImpl other = (PARBasedPrincipalImpl) obj;
        // Two null handler ids count as equal, while a null and a non-null one do not; the
        // redirect is compared the same way below.
        if (this.handlerId == null) {
            if (other.handlerId != null) {
                return false;
            }
        } else if (!this.handlerId.equals(other.handlerId)) {
            return false;
        }
        if (this.redirect == null) {
            if (other.redirect != null) {
                return false;
            }
        } else if (!this.redirect.equals(other.redirect)) {
            return false;
        }
        return true;
    }
    
    @Override
    public Number handlerId() {
        return this.handlerId;
    }
    
    @Override
    public String getURI() {
        return this.redirect;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starting from the inherited hash keeps principals that are equal, which also needs
        // super.equals, on equal hashes. For example, a null handlerId and a null redirect give
        // 961 times super.hashCode(), with int overflow wrapping.
        int result = super.hashCode();
        result = prime * result + ((handlerId == null) ? 0 : handlerId.hashCode());
        result = prime * result + ((redirect == null) ? 0 : redirect.hashCode());
        return result;
    }

    @Override
    public PARBasedPrincipalImpl.Builder modify() {
        return new PARBasedPrincipalImpl.Builder(this);
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append('{');
        // The superclass appends its fields into the same buffer, so the output is one
        // brace-enclosed object that ends with handlerId and uri.
        super.toString(b);
        b.append(", handlerId: ");
        b.append(handlerId);
        b.append(", uri: ");
        b.append(redirect);
        b.append('}');
        return b.toString();
    }

    static class Builder extends PartyPrincipalImpl.Builder implements PARBasedPrincipal.Builder {
        Builder(final Principal existing) {
            super(existing);
            // Only a PARBasedPrincipalImpl carries a redirect and a handler id, so for any other
            // principal both stay null here.
            if (existing instanceof PARBasedPrincipalImpl) {
                this.redirect = ((PARBasedPrincipalImpl) existing).redirect;
                this.handlerId = ((PARBasedPrincipalImpl) existing).handlerId;
            }
        }

        Builder(final String name) {
            super(name);
        }
        
        @Override
        public PARBasedPrincipalImpl.Builder addRedirect(final String redirectURI) {
            // Replaces any earlier value, so the last call wins, and passing null clears it.
            this.redirect = redirectURI;
            return this;
        }
        
        @Override
        public PARBasedPrincipalImpl.Builder handlerId(final Number handlerId) {
            this.handlerId = handlerId;
            return this;
        }
        
        @Override
        public PARBasedPrincipal build() {
            // Reads the name, domain and type held by the superclass builder, so changes made
            // through the overridden setters below are included.
            return new PARBasedPrincipalImpl(this.name, this.identityDomain, this.partyType, this.redirect, this.handlerId);
        }

        // overrides

        @Override
        public PARBasedPrincipalImpl.Builder identityDomain(final IdentityDomain identityDomain) {
            // Each override calls the superclass setter and returns this with the narrower type,
            // so chaining can continue to handlerId or addRedirect.
            super.identityDomain(identityDomain);
            return this;
        }

        @Override
        public PARBasedPrincipalImpl.Builder identityDomain(final String identityDomain, final String identityService) {
            super.identityDomain(identityDomain, identityService);
            return this;
        }

        @Override
        public PARBasedPrincipalImpl.Builder name(final String name) {
            super.name(name);
            return this;
        }

        @Override
        public PARBasedPrincipalImpl.Builder partyType(final PartyType partyType) {
            super.partyType(partyType);
            return this;
        }

        private Number handlerId = null;
        private String redirect = null;
    }

    private final Number handlerId;
    private final String redirect;
    
    private static final long serialVersionUID = 1111746873076442322L;
}
