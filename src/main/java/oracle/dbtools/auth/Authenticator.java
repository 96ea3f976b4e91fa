package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Verifies the credentials that a {@link CallbackHandler} supplies.
 */
public interface Authenticator {
    /**
     * Authenticates the party whose credentials the handler supplies.
     * @param callbackHandler supplies the credentials through callbacks. Required.
     * @return the result, never null; {@link AuthenticationStatus#UNKNOWN} when this authenticator
     * does not recognise the credentials.
     */
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
