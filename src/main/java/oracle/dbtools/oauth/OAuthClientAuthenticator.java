/*
 * Authenticates OAuth clients by client_id and secret. It first asks the callback handler for the
 * HTTP request and a user name. It returns unknown, leaving the request to other authenticators,
 * for token endpoint paths and for non-reset requests that carry both a name and a grant_type or
 * token parameter. Otherwise it defers to the base class's authenticate, and verify, which it
 * overrides, checks the pair with the provider's authenticateClient.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * An Authenticator plugin which supports OAuth 2.0 client_id/client_secret
 * credentials. Requests to the token endpoints are left to other authenticators.
 */
@Provides
@Priority(ring = 3, value = Integer.MAX_VALUE)
public class OAuthClientAuthenticator extends OAuthClientAuthenticatorBase implements Authenticator {
    private final OAuthProvider provider;
	private static final String BUILT_IN_TOKEN_ENDPOINT_PATH = "/oauth2/token";
	private static final String RESET_ENDPOINT_PATH = "/oauth/reset";
	private static final String TOKEN_ENDPOINT_PATH = "/oauth/token";

    @Inject
    OAuthClientAuthenticator(@Named("ords") Connection conn, RoleBasedPrincipals principals, OAuthProvider provider) {
		super(principals);
	    this.provider = provider;
    }

	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		final HttpServletRequestCallback requestCallback = new HttpServletRequestCallback();
		final NameCallback clientIdCallback = new NameCallback("username");
		try {
			// Both callbacks are filled by one handle call; a handler failure becomes a server
			// error.
			callbackHandler.handle(new Callback[]{ requestCallback, clientIdCallback });
		} catch (IOException|UnsupportedCallbackException e) {
			throw OAuthException.serverError(e);
		}

		final HttpServletRequest request = requestCallback.getRequest();
		// A null request skips both bypass checks and goes straight to the base class.
		if (request != null && isTokenEndpointBypass(request)) {
			return unknown();
		}
		final boolean oauthLikeParameter = request != null
				&& (request.getParameter("grant_type") != null
						|| request.getParameter("token") != null);
		// A name together with grant_type or token is treated as a request for other
		// authenticators, except on the reset endpoint, which is still authenticated here.
		if (request != null && clientIdCallback.getName() != null && oauthLikeParameter
				&& !isResetEndpoint(request)) {
			return unknown();
		}
		return super.authenticate(callbackHandler);
	}

	@Override
	protected AuthenticationResult verify(String clientId, TextSecret clientSecret) {
		return provider.authenticateClient(clientId, clientSecret);
	}

	/**
	 * Both the path info and the full request URI are checked, so either one naming the endpoint
	 * is enough.
	 */
	private boolean isTokenEndpointBypass(HttpServletRequest request) {
		return matchesTokenEndpointBypass(request.getPathInfo())
				|| matchesTokenEndpointBypass(request.getRequestURI());
	}

	/**
	 * The suffix checks also cover exact matches: /ords/x/oauth2/token matches, while
	 * /oauth/tokens does not.
	 */
	private boolean matchesTokenEndpointBypass(String path) {
		return path != null
				&& (BUILT_IN_TOKEN_ENDPOINT_PATH.equals(path)
						|| TOKEN_ENDPOINT_PATH.equals(path)
						|| path.endsWith(BUILT_IN_TOKEN_ENDPOINT_PATH)
						|| path.endsWith(TOKEN_ENDPOINT_PATH));
	}

	private boolean isResetEndpoint(HttpServletRequest request) {
		return matchesResetEndpoint(request.getPathInfo())
				|| matchesResetEndpoint(request.getRequestURI());
	}

	/**
	 * Same suffix rule as the token check: /ords/x/oauth/reset matches.
	 */
	private boolean matchesResetEndpoint(String path) {
		return path != null
				&& (RESET_ENDPOINT_PATH.equals(path) || path.endsWith(RESET_ENDPOINT_PATH));
	}

}
