package oracle.dbtools.auth;

/**
 * The authentication mechanisms that apply to a request.
 */
public enum AuthenticationScope {
    /**
     * Every authentication mechanism applies.
     */
    ALL
}
