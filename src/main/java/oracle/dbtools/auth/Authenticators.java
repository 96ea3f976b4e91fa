package oracle.dbtools.auth;

import jakarta.inject.Inject;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs the registered {@link Authenticator}s in priority order; the first one that recognises the
 * credentials, that is gives a status other than {@link AuthenticationStatus#UNKNOWN}, decides.
 */
@Provides
public class Authenticators {
    /**
     * The iteration order is the priority order: the first authenticator to give a status other
     * than UNKNOWN decides the result.
     */
    private final Iterable<Authenticator> authenticators;

    /**
     * @param authenticators the authenticators available in the scope, in priority order.
     */
    @Inject
    public Authenticators(final Iterable<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * Authenticates the credentials the handler supplies, with no request at hand.
     * @param callbackHandler Required.
     * @return the result of the first authenticator that recognises the credentials, else an
     * {@link AuthenticationStatus#UNKNOWN} result.
     */
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        // With no request, every authenticator is called through its plain authenticate method.
        return authenticate(callbackHandler, null);
    }

    /**
     * Authenticates the credentials of a request; a {@link RequestAuthenticator} is given the
     * request too.
     * @param callbackHandler Required.
     * @param request the request, can be null.
     * @return the result of the first authenticator that recognises the credentials, else an
     * {@link AuthenticationStatus#UNKNOWN} result.
     */
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler, final HttpServletRequest request) {
        for (final Authenticator authenticator : authenticators) {
            // The request-aware method is used only when there is a request and the authenticator
            // implements RequestAuthenticator; otherwise the plain method is called, even on a
            // RequestAuthenticator.
            final AuthenticationResult result = request != null && authenticator instanceof RequestAuthenticator
                    ? ((RequestAuthenticator) authenticator).authenticate(callbackHandler, request)
                    : authenticator.authenticate(callbackHandler);
            // INVALID and NOT_AUTHORIZED end the search too, so a later authenticator cannot
            // override a rejection.
            if (result.status() != AuthenticationStatus.UNKNOWN) {
                return result;
            }
        }
        // This is reached when there are no authenticators or when every one gave UNKNOWN.
        return AuthenticationResult.unknown();
    }
}
