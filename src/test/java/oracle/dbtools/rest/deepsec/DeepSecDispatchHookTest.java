/*
 * Builds synthetic GET requests, some carrying a bearer token as a request attribute, attaches a
 * DeepSec schema profile to most of them, and checks what the hook's before method does with each.
 * The hook either throws, or returns the very request object it was given.
 */
package oracle.dbtools.rest.deepsec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.errors.UserDefinedResourceException;
import oracle.dbtools.http.servlet.SyntheticRequest;

/**
 * A request of a DeepSec enabled schema is dispatched only when the runtime OAuth configuration is
 * complete and the request carries the end user's bearer token.
 */
class DeepSecDispatchHookTest {
    /**
     * The token is stored under the authenticator's attribute key, not sent as an Authorization
     * header. A null token leaves the attribute unset, which is how the anonymous case below is
     * built.
     */
    private static HttpServletRequest request(final String bearerToken) {
        final HttpServletRequest request = new SyntheticRequest("GET", URI.create("http://localhost/ords/hr"), "/emp/",
                new ByteArrayInputStream(new byte[0]));
        if (bearerToken != null) {
            request.setAttribute(AccessTokenAuthenticatorBase.BEARER_TOKEN_ATTRIBUTE, bearerToken);
        }
        return request;
    }

    @Test
    void endUserTokenAndCompleteConfigurationAreRequired() throws Exception {
        final DeepSecDispatchHook hook = new DeepSecDispatchHook();
        final HttpServletRequest anonymous = request(null);
        // The profile is complete but no token is present, so the hook must refuse with 401.
        DeepSecRequestContext.fromSchemaProfile(anonymous, "https://idp.example/token", "CRED", "urn:db");
        final ServletResponseException unauthorized = assertThrows(UnauthorizedException.class,
                () -> hook.before(null, anonymous, null));
        assertEquals(401, unauthorized.statusCode());

        final HttpServletRequest unconfigured = request("abc");
        // The token is present, but null in place of the profile's URL leaves the configuration
        // incomplete. The hook then throws a UserDefinedResourceException rather than a 401.
        DeepSecRequestContext.fromSchemaProfile(unconfigured, null, "CRED", "urn:db");
        assertThrows(UserDefinedResourceException.class, () -> hook.before(null, unconfigured, null));

        final HttpServletRequest bearer = request("abc");
        DeepSecRequestContext.fromSchemaProfile(bearer, "https://idp.example/token", "CRED", "urn:db");
        // assertSame checks that an accepted request is passed on as the same object, not a
        // wrapper.
        assertSame(bearer, hook.before(null, bearer, null));
        // No profile is attached to this request, so it passes through even without a token.
        final HttpServletRequest plain = request(null);
        assertSame(plain, hook.before(null, plain, null));
    }
}
