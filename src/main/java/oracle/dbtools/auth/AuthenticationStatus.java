package oracle.dbtools.auth;

/**
 * Status of an {@link AuthenticationResult}.
 */
public enum AuthenticationStatus {
    /**
     * The credentials were verified; the result carries the authenticated principals.
     */
    VALID,
    /**
     * The request is served in a public (anonymous) context.
     */
    PUBLIC,
    /**
     * The credentials were recognised but are not valid.
     */
    INVALID,
    /**
     * The credentials may be valid, but the party is not allowed to authenticate (for example it is
     * locked out).
     */
    NOT_AUTHORIZED,
    /**
     * The authenticator could not tell, other authenticators may still decide.
     */
    UNKNOWN
}
