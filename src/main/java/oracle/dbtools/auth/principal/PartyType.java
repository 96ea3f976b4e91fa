package oracle.dbtools.auth.principal;

/**
 * The kind of party a {@link PartyPrincipal} stands for.
 */
public enum PartyType {
    /**
     * A person, the identity of an authenticated user.
     */
    END_USER,
    /**
     * A client application, for example an OAuth client.
     */
    CLIENT_APPLICATION,
    /**
     * A role held by the identity of the same result.
     */
    ROLE,
    /**
     * A scope granted to the identity of the same result.
     */
    SCOPE,
    /**
     * The holder of a pre-authenticated request URI.
     */
    PAR
}
