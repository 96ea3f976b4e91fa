package oracle.dbtools.auth.sessions;

/**
 * A sealed token that a client presents to resume a session; {@link #toString()} is the text
 * sent to the client, for example as a cookie value.
 */
public final class SecurityToken {

    /**
     * The kinds of tokens; a token is only accepted as the kind it was issued as.
     */
    public enum Kind {
        /**
         * A token issued to the server's own pages, for example the session cookie.
         */
        FIRST_PARTY,
        /**
         * An access token issued to a client application, for example by the token endpoint of
         * the built-in OAuth clients.
         */
        THIRD_PARTY
    }

    private final String text;

    /**
     * Package-private, so tokens are made in this package, by SecurityTokens.issue, and not from
     * arbitrary text.
     */
    SecurityToken(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
