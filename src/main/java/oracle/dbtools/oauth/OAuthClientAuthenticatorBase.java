package oracle.dbtools.oauth;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * Base of the authenticators of OAuth clients: the client id and secret come as the user name and
 * password (HTTP Basic, client_secret_basic); without both, or when the id is no OAuth client of
 * the request's schema ({@code user_ords_clients}), the request is left to other authenticators.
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
     * given or the id is no client.
     */
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        final NameCallback name = new NameCallback("username");
        final PasswordCallback password = new PasswordCallback("password", false);
        final HttpServletRequestCallback request = new HttpServletRequestCallback();
        try {
            // All three callbacks go in one call, so the handler fills the id, the secret and the
            // request together. A handler that cannot supply one of them becomes a server error,
            // not an unknown result.
            callbackHandler.handle(new Callback[] { name, password, request });
        } catch (IOException | UnsupportedCallbackException e) {
            throw OAuthException.serverError(e);
        }
        // An empty password counts as absent, the same as none.
        final TextSecret secret = SecretsUtil.toTextSecret(password.getPassword(), true);
        // The checks short-circuit in this order, so the database lookup runs only when both an id
        // and a non-empty secret were supplied. A missing credential or an id that is not a client
        // yields unknown, not invalid, which leaves the request to other authenticators.
        if (name.getName() == null || SecretsUtil.isNullOrEmpty(secret) || !isClient(request.getRequest(), name.getName())) {
            return unknown();
        }
        return verify(name.getName(), secret);
    }

    /**
     * Whether an id is one of the OAuth clients of the request's schema, read through the schema's
     * connection; a request with no such connection has none.
     */
    private static boolean isClient(final HttpServletRequest request, final String clientId) {
        // A null request, or one with no services scope, reaches the false return below, so the
        // caller answers unknown.
        final Services scope = request == null ? null : ServletRequests.getInstance().services(request);
        if (scope == null || !scope.canProvide(NamedConnections.NAMED_ORDS_CONSTRAINT)) {
            return false;
        }
        try (PreparedStatement stmt = scope.acquire(NamedConnections.NAMED_ORDS_CONSTRAINT)
                .prepareStatement("select 1 from ords_metadata.user_ords_clients where client_id = ?")) {
            stmt.setString(1, clientId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the existence of a row matters; no column is read.
                return rs.next();
            }
        } catch (final SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * @param clientId the client id.
     * @param clientSecret the client secret.
     * @return valid with the client's principal, invalid when the secret is wrong, unknown when
     * the client is not one of this authenticator's.
     */
    protected abstract AuthenticationResult verify(String clientId, TextSecret clientSecret);

    /**
     * This is overridable so a subclass can change what an unmatched client returns.
     */
    protected AuthenticationResult unknown() {
        return AuthenticationResult.unknown();
    }

    /**
     * This is overridable so a subclass can change what a wrong secret returns.
     */
    protected AuthenticationResult invalid() {
        return AuthenticationResult.invalid();
    }
}
