package oracle.dbtools.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base class of authenticators that verify a credential of the current request (a token or a
 * session) obtained through a callback.
 */
public abstract class SessionAuthenticatorBase extends AuthenticatorBase implements Authenticator {

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        // Subclasses put all their checks in verify; the plain entry point adds nothing.
        return verify(callbackHandler);
    }

    /**
     * Verifies the credential that the handler supplies.
     * @param callbackHandler Required.
     * @return the result, never null.
     */
    public abstract AuthenticationResult verify(final CallbackHandler callbackHandler);

    /**
     * Asks the handler to fill in the given callback.
     * @param callbackHandler Required.
     * @param callback Required.
     * @return true when the handler filled in the callback, false when it does not support it.
     */
    protected boolean callback(final CallbackHandler callbackHandler, final Callback callback) {
        try {
            // One callback per call, so a handler that rejects it affects only this request for
            // data.
            callbackHandler.handle(new Callback[] { callback });
            return true;
        } catch (UnsupportedCallbackException e) {
            // A handler that cannot supply this callback is not an error; the caller decides what
            // a missing credential means.
            return false;
        } catch (IOException e) {
            // An I/O failure of the handler cannot be recovered from here, so it is rethrown
            // unchecked.
            throw wrap(e);
        }
    }
}
