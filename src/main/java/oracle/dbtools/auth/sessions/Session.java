package oracle.dbtools.auth.sessions;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A session resumed from a {@link SecurityToken}.
 */
public final class Session {
    private final RoleBasedPrincipal principal;
    private final String csrfToken;

    /**
     * Package-private; sessions come from Sessions.session after the token is verified.
     */
    Session(final RoleBasedPrincipal principal, final String csrfToken) {
        this.principal = principal;
        this.csrfToken = csrfToken;
    }

    /**
     * @return the token a request of the session must echo to prove it comes from the session's
     * own pages.
     */
    public String csrfToken() {
        // This is the value stored in the token at creation, so it stays the same for the life of
        // the session.
        return csrfToken;
    }

    /**
     * @return the principal the session was created for.
     */
    public RoleBasedPrincipal principal() {
        return principal;
    }
}
