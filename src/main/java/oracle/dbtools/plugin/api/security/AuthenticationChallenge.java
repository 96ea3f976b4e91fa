package oracle.dbtools.plugin.api.security;

/**
 * A challenge sent in a {@code WWW-Authenticate} header; {@link #toString()} is the header value,
 * for example {@code Bearer realm="x", error="invalid_token"}.
 */
public interface AuthenticationChallenge {
    /**
     * The authentication scheme
     * @return the scheme
     */
    String scheme();

    /**
     * Builds a challenge
     */
    interface Builder {
        /**
         * @param realm the realm
         * @return this builder
         */
        Builder realm(String realm);

        /**
         * @param name the parameter name
         * @param value the parameter value
         * @return this builder
         */
        Builder parameter(String name, String value);

        /**
         * @param code the error code
         * @param description the error description, or null
         * @return this builder
         */
        Builder error(String code, String description);

        /**
         * @return the challenge
         */
        AuthenticationChallenge build();
    }
}
