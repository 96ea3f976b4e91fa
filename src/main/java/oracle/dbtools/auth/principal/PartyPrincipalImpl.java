package oracle.dbtools.auth.principal;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * Default {@link PartyPrincipal} implementation, immutable.
 */
public class PartyPrincipalImpl implements PartyPrincipal, Serializable {

    /**
     * @param name the principal name. Required.
     * @param identityDomain the identity domain, null for none.
     * @param partyType the kind of party.
     */
    protected PartyPrincipalImpl(final String name, final IdentityDomain identityDomain, final PartyType partyType) {
        // The builder accepts a null name, so a missing name only fails here, when build() is
        // called.
        this.name = Objects.requireNonNull(name, "name");
        // A null domain becomes IdentityDomain.none(), so identityDomain() never returns null and
        // equals, hashCode and toString call it without a check.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
        // The party type is not checked; a null type is kept, and two null types compare equal in
        // equals.
        this.partyType = partyType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes means a subclass instance is never equal to a PartyPrincipalImpl with
        // the same fields, which keeps equals symmetric when subclasses add properties.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final PartyPrincipalImpl other = (PartyPrincipalImpl) obj;
        return name.equals(other.name) && identityDomain.equals(other.identityDomain) && partyType == other.partyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, identityDomain, partyType);
    }

    @Override
    public IdentityDomain identityDomain() {
        return identityDomain;
    }

    @Override
    public PartyPrincipal.Builder modify() {
        return new Builder(this);
    }

    @Override
    public PartyType partyType() {
        return partyType;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append('{');
        toString(b);
        b.append('}');
        return b.toString();
    }

    /**
     * Appends the properties of this principal, for use by the toString of subclasses.
     * @param b Required.
     */
    protected void toString(final StringBuilder b) {
        b.append("name: ");
        b.append(name);
        b.append(", partyType: ");
        b.append(partyType);
        // A principal in no domain prints without it, for example "{name: anonymous, partyType:
        // END_USER}".
        if (identityDomain.hasIdentityDomain()) {
            b.append(", identityDomain: ");
            b.append(identityDomain);
        }
    }

    /**
     * Builds {@link PartyPrincipalImpl} instances; subclasses extend it for their own properties.
     */
    public static class Builder implements PartyPrincipal.Builder {

        /**
         * Seeds the builder with the name of the given principal, and with its identity domain and
         * party type when it is a {@link PartyPrincipal}; any other principal is an end user.
         * @param existing Required.
         */
        protected Builder(final Principal existing) {
            // A plain Principal keeps the defaults of the name constructor: END_USER in no
            // identity domain.
            this(existing.getName());
            if (existing instanceof PartyPrincipal) {
                final PartyPrincipal party = (PartyPrincipal) existing;
                this.identityDomain = party.identityDomain();
                this.partyType = party.partyType();
            }
        }

        /**
         * An end user of the given name, in no identity domain.
         * @param name Required.
         */
        protected Builder(final String name) {
            this.name = name;
            this.identityDomain = IdentityDomain.none();
            this.partyType = PartyType.END_USER;
        }

        @Override
        public PartyPrincipal build() {
            // This always builds a PartyPrincipalImpl; a subclass builder must override build() to
            // keep its own properties.
            return new PartyPrincipalImpl(name, identityDomain, partyType);
        }

        @Override
        public Builder identityDomain(final IdentityDomain identityDomain) {
            // Same normalisation as the principal constructor, so a builder never holds a null
            // domain.
            this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
            return this;
        }

        @Override
        public Builder identityDomain(final String identityDomain, final String identityService) {
            return identityDomain(IdentityDomain.identityDomain(identityDomain, identityService));
        }

        @Override
        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder partyType(final PartyType partyType) {
            this.partyType = partyType;
            return this;
        }

        protected IdentityDomain identityDomain;
        protected String name;
        protected PartyType partyType;
    }

    private final IdentityDomain identityDomain;
    private final String name;
    private final PartyType partyType;

    private static final long serialVersionUID = 1L;
}
