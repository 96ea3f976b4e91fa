package oracle.dbtools.oauth;

/**
 * The tokens issued for one OAuth session, with their lifetimes in seconds; a token that is not
 * issued is null with a lifetime of 0.
 */
public class AccessTokens {

    /**
     * The kinds of tokens the database looks sessions up by (passed as p_token_type).
     */
    public enum TokenType {
        /** The authorization code of the authorization code grant. */
        AUTH_CODE,
        /** A refresh token. */
        REFRESH,
        /** An access token issued to a client (third party) application. */
        THIRD_PARTY
    }

    private final String accessToken;
    private final long accessDuration;
    private final String refreshToken;
    private final long refreshDuration;
    private final String authCodeToken;
    private final long authCodeDuration;
    private final boolean indirect;

    /**
     * Instances come from AccessTokensFactory, which passes null and 0 for every token a grant
     * does not issue. Only accessTokenOnly sets indirect.
     */
    AccessTokens(final String accessToken, final long accessDuration, final String refreshToken, final long refreshDuration,
            final String authCodeToken, final long authCodeDuration, final boolean indirect) {
        this.accessToken = accessToken;
        this.accessDuration = accessDuration;
        this.refreshToken = refreshToken;
        this.refreshDuration = refreshDuration;
        this.authCodeToken = authCodeToken;
        this.authCodeDuration = authCodeDuration;
        this.indirect = indirect;
    }

    public String accessToken() {
        return accessToken;
    }

    public long accessDurationInSeconds() {
        return accessDuration;
    }

    public String refreshToken() {
        return refreshToken;
    }

    public long refreshDurationInSeconds() {
        return refreshDuration;
    }

    /**
     * Decided by the token, not its lifetime: an issued token whose lifetime is 0 still counts.
     */
    public boolean hasRefreshToken() {
        return refreshToken != null;
    }

    /**
     * @return null: no first party (cookie session) token is issued through OAuth.
     */
    public String firstPartyToken() {
        return null;
    }

    /**
     * Always 0, matching the null from firstPartyToken.
     */
    public long firstPartyDurationInSeconds() {
        return 0;
    }

    public String authCodeToken() {
        return authCodeToken;
    }

    public long authCodeDurationInSeconds() {
        return authCodeDuration;
    }

    /**
     * @return true when the tokens are an authorization code, to be exchanged at the token
     * endpoint.
     */
    public boolean isAuthorizationCode() {
        // Set by AccessTokensFactory.authorizationCode, which leaves the access and refresh tokens
        // null.
        return authCodeToken != null;
    }

    /**
     * @return true when the access token is handed to the client through the user agent (the
     * implicit grant), so it travels in the fragment of the redirect URI.
     */
    public boolean isIndirectToken() {
        return indirect;
    }
}
