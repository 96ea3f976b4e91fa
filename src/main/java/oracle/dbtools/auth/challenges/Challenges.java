package oracle.dbtools.auth.challenges;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Builds {@link AuthenticationChallenge} instances, the values of {@code WWW-Authenticate} headers.
 */
public interface Challenges {

    /**
     * Stands for no challenge: it has no scheme and is never sent.
     */
    AuthenticationChallenge NO_CHALLENGE = new ChallengeImpl(null, java.util.Collections.emptyMap());

    /**
     * @param scheme the authentication scheme, for example {@code Bearer}. Required.
     * @return a builder of a challenge of the scheme.
     */
    Challenges.Builder builder(final String scheme);

    /**
     * Builds a challenge; parameters appear in the header in the order they are set.
     */
    interface Builder extends AuthenticationChallenge.Builder {
        /**
         * Overridden to narrow the return type, so chained calls keep the Challenges.Builder
         * methods, including the Translatable error overload.
         */
        @Override
        Challenges.Builder realm(final String realm);

        @Override
        Challenges.Builder parameter(final String name, final String value);

        /**
         * In the provided builder this sets "error", and also "error_description" when the
         * description is not null.
         */
        @Override
        Challenges.Builder error(final String code, final String description);

        /**
         * @param code the error code, for example {@code invalid_token}. Required.
         * @param description the error description, can be null.
         * @return this builder.
         */
        Challenges.Builder error(final String code, final Translatable description);
    }
}
