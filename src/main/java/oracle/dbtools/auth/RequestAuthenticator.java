package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

/**
 * An {@link Authenticator} that also looks at the HTTP request being authenticated.
 */
public interface RequestAuthenticator {
    /**
     * Authenticates the party of a request.
     * @param callbackHandler supplies the credentials through callbacks. Required.
     * @param request the request being authenticated, can be null.
     * @return the result, never null.
     */
    AuthenticationResult authenticate(CallbackHandler callbackHandler, HttpServletRequest request);
}
