package oracle.dbtools.auth.principal;

import java.security.Principal;

/**
 * Creates {@link PartyPrincipal} instances.
 */
public final class PartyPrincipals {

    /**
     * Instances come only from instance().
     */
    private PartyPrincipals() {
    }

    /**
     * @return the shared instance.
     */
    public static PartyPrincipals instance() {
        return INSTANCE;
    }

    /**
     * @return the principal of a public (anonymous) context.
     */
    public static PartyPrincipal anonymous() {
        return ANONYMOUS;
    }

    /**
     * @param principal an existing principal. Required.
     * @return a builder seeded with the name, and for a party principal the identity domain and
     * party type, of the given principal.
     */
    public PartyPrincipal.Builder builder(final Principal principal) {
        return new PartyPrincipalImpl.Builder(principal);
    }

    /**
     * @param name the name of the user. Required.
     * @return a builder of an end user principal.
     */
    public PartyPrincipal.Builder endUser(final String name) {
        return new PartyPrincipalImpl.Builder(name);
    }

    /**
     * @param name the role name. Required.
     * @return a principal standing for a role.
     */
    public PartyPrincipal role(final String name) {
        // Roles and scopes start from the end-user builder, so they are in no identity domain.
        return endUser(name).partyType(PartyType.ROLE).build();
    }

    /**
     * @param name the scope name. Required.
     * @return a principal standing for a scope.
     */
    public PartyPrincipal scope(final String name) {
        return endUser(name).partyType(PartyType.SCOPE).build();
    }

    private static final PartyPrincipals INSTANCE = new PartyPrincipals();
    /**
     * Because equals compares name, domain and type, any end user named "anonymous" in no domain
     * equals this principal.
     */
    private static final PartyPrincipal ANONYMOUS = new PartyPrincipalImpl.Builder("anonymous").build();
}
