package oracle.dbtools.oauth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Base of the authenticators of OAuth clients: the client id and secret come as the user name and
 * password (HTTP Basic, client_secret_basic); without both the request is left to other
 * authenticators.
 */
public abstract class OAuthClientAuthenticatorBase extends AuthenticatorBase {
    /**
     * Builds the principals of authenticated clients.
     */
    protected final RoleBasedPrincipals principals;

    protected OAuthClientAuthenticatorBase(final RoleBasedPrincipals principals) {
        this.principals = principals;
    }

    /**
     * @param callbackHandler supplies the client credentials. Required.
     * @return the result of {@link #verify(String, TextSecret)}, unknown when no id and secret are
     * given.
     */
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        final NameCallback name = new NameCallback("username");
        final PasswordCallback password = new PasswordCallback("password", false);
        try {
            callbackHandler.handle(new Callback[] { name, password });
        } catch (IOException | UnsupportedCallbackException e) {
            throw OAuthException.serverError(e);
        }
        final TextSecret secret = SecretsUtil.toTextSecret(password.getPassword(), true);
        if (name.getName() == null || SecretsUtil.isNullOrEmpty(secret)) {
            return unknown();
        }
        return verify(name.getName(), secret);
    }

    /**
     * @param clientId the client id.
     * @param clientSecret the client secret.
     * @return valid with the client's principal, invalid when the secret is wrong, unknown when
     * the client is not one of this authenticator's.
     */
    protected abstract AuthenticationResult verify(String clientId, TextSecret clientSecret);

    protected AuthenticationResult unknown() {
        return AuthenticationResult.unknown();
    }

    protected AuthenticationResult invalid() {
        return AuthenticationResult.invalid();
    }
}
