/*
 * Builds an anonymous AccessTokenAuthenticatorBase whose verify accepts only the token "good",
 * then feeds it CallbackHandlers that answer the request for the Authorization header.
 * authenticate obtains the header through the handler, picks out a Bearer token and passes it to
 * verify. The tests check which inputs reach verify and which come back UNKNOWN.
 */
package oracle.dbtools.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.challenges.ChallengesProvider;

/**
 * Bearer tokens read from the Authorization header, and the challenge sent back for a bad one.
 */
class AccessTokenAuthenticatorBaseTest {

    /**
     * preserveBearerToken returning true puts the token into the result context under
     * BEARER_TOKEN_ATTRIBUTE; invalid results carry the challenge from invalidTokenChallenge.
     */
    private final AccessTokenAuthenticatorBase authenticator = new AccessTokenAuthenticatorBase(new ChallengesProvider()) {
        @Override
        protected AuthenticationResult verify(final String token) {
            return "good".equals(token) ? AuthenticationResult.valid("alice").build() : AuthenticationResult.invalid(invalidTokenChallenge());
        }

        @Override
        protected boolean preserveBearerToken() {
            return true;
        }
    };

    @Test
    void bearerTokenIsVerified() {
        // A lowercase scheme, two spaces and a trailing space still yield the token "good", so the
        // scheme match ignores case and the token is trimmed.
        final AuthenticationResult valid = authenticator.authenticate(header("bearer  good "));
        assertEquals(AuthenticationStatus.VALID, valid.status());
        assertEquals("good", valid.context().get(AccessTokenAuthenticatorBase.BEARER_TOKEN_ATTRIBUTE));

        final AuthenticationResult invalid = authenticator.authenticate(header("Bearer bad"));
        assertEquals(AuthenticationStatus.INVALID, invalid.status());
        assertEquals("Bearer error=\"invalid_token\", error_description=\"The provided token is expired, revoked, malformed, or invalid for other reasons\"",
                invalid.challenge().toString());
    }

    @Test
    void otherCredentialsAreLeftToOtherAuthenticators() {
        // Basic credentials, a null header, and a handler that throws UnsupportedCallbackException
        // all end as UNKNOWN rather than INVALID.
        assertEquals(AuthenticationStatus.UNKNOWN, authenticator.authenticate(header("Basic YTpi")).status());
        assertEquals(AuthenticationStatus.UNKNOWN, authenticator.authenticate(header(null)).status());
        final CallbackHandler noHeaders = callbacks -> {
            throw new UnsupportedCallbackException(callbacks[0]);
        };
        assertEquals(AuthenticationStatus.UNKNOWN, authenticator.authenticate(noHeaders).status());
    }

    /**
     * Fills only a HeaderCallback that asks for Authorization; a null value acts as an absent
     * header.
     */
    private static CallbackHandler header(final String authorization) {
        return (final Callback[] callbacks) -> {
            for (final Callback callback : callbacks) {
                if (callback instanceof HeaderCallback && "Authorization".equals(((HeaderCallback) callback).getHeader())) {
                    ((HeaderCallback) callback).setValue(authorization);
                }
            }
        };
    }
}
