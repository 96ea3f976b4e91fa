package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Revokes a token over POST. Callers normally need the client application privilege, but a
 * bearer-token caller may revoke only the token it presents.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate(value = "/oauth/reset", methods = {"POST"},  requiresPrivilege = "oracle.dbtools.oauth.client.application") )
@Priority(5000)
public class OAuthTokenResetEndpoint extends HttpServletBase {
	private final Log LOG;
	private final OAuthProvider provider;
	private final PrivilegeConstraints privileges;
	
	@Inject
	public OAuthTokenResetEndpoint(Log log, Authenticators authenticators, RoleBasedPrincipals principals,
			OAuthProvider provider, PrivilegeConstraints privileges) {
		this.LOG = log;
		this.provider = provider;
		this.privileges = privileges;
	}
	
	@Override
	public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
		// If request is being made using Oauth Bearer token, need to check if the token being invalidated is actually the bearer token only.
		// Here we allow a matching token by passing the constraint and then check the token more directly in the HttpServlet.
		String remoteUser = request.getRemoteUser();
		FormFields formFields = new FormFields(request);
		try {
			String tokenToInvalidate = formFields.getRequiredField("token");
			String bearerToken = getBearerToken(request);
			if (!NullOrEmpty.nullOrEmpty(remoteUser) && !NullOrEmpty.nullOrEmpty(bearerToken)) {
				// Both sides drop any diagnostic handle first, so a token issued with a handle
				// still matches its plain form.
				if (rawBearerToken(bearerToken).equals(rawBearerToken(tokenToInvalidate))) {
					LOG.finest("[OAuth RESET] Matching bearer token, attempting invalidation.");
					// The owner privilege replaces the client application privilege, and doPost
					// checks for it before revoking.
					return privileges.constraint(BEARER_OWNER_PRIVILEGE);
				}
				LOG.finest("[OAuth RESET] Attempt to reset a bearer token with non matching bearer token auth.");
				// A bearer caller naming any other token gets the default constraint.
				return super.getConstraint(request);
			}
		} catch (MissingFormFieldException e) {
			// A missing required parameter should be reported as invalid_request,
			// which cannot be fully achieved at the security constraint level; throw it anyway.
			throw OAuthException.invalidRequest("token");
		}
		// Callers without a bearer token, or without a remote user, get the default constraint
		// from the dispatch annotation.
		return super.getConstraint(request);
	}
	
	private String getBearerToken(HttpServletRequest request) {
		String authHeaderValue = request.getHeader(HttpHeader.AUTHORIZATION.name());
		String bearerToken = "";
		// Only a header starting with "Bearer" counts. Any other scheme, or a missing header,
		// yields an empty string.
		if (!NullOrEmpty.nullOrEmpty(authHeaderValue) && authHeaderValue.startsWith(BEARER_HEADER_PREFIX)) {
			// This strips every "Bearer" in the value, not just the leading one. For example,
			// "Bearer abc" gives "abc".
			bearerToken = authHeaderValue.replace(BEARER_HEADER_PREFIX, "").trim();
		}
		return bearerToken;
	}
	
	/**
	 * For comparing/matching simply and efficiently omit any server side diagnostic details
	 * from the access token in order to compare/validate the string just the raw/pure token data.
	 * Note that the input string may include a server diagnostic handle in JWT like form
	 * as would be returned during the generation of a token.
	 * 
	 * If the token is in a plain form, simply return the token content back without change.
	 * @param bearerToken Input token.
	 * 
	 * @return Token as is but without any server side diagnostic/internal implementation detail.
	 */
	private String rawBearerToken(String bearerToken) {
		return OAuthTokenDiagnostics.withoutDiagnosticHandle(bearerToken);
	}
	
	private static final long serialVersionUID = -6009428653141458449L;
	
	private static final String BEARER_OWNER_PRIVILEGE = "oracle.dbtools.oauth.bearer.owner";
	private static final String BEARER_HEADER_PREFIX = "Bearer";
	
	public static enum TokenHint {
		ACCESS_TOKEN, REFRESH_TOKEN, UNKNOWN;
	}
	
	public static enum RevokePolicy {
		TOKEN, CASCADE;
	}
	
	class TokenRequest {
		OAuthClient client;
		String username;
		char[] password; 
		String code;
        OAuthTokenEndpoint.GrantType grantType; 
        String refreshToken;
        public List<String> scopes;
        String redirectUri;

        private TokenRequest() {}
	}

	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		provider.checkORDSAvailable();
		try {
		  // Could have checked resource privileges here but we already
		  // made that check before as a security constraint
		  
		  TokenRequest tokenRequest = new TokenRequest();
		  // With no bearer token the caller is a client, so the revoke is scoped to the client
		  // named by the remote user.
		  if (NullOrEmpty.nullOrEmpty(getBearerToken(request))) {
			  String clientIdentifier = request.getRemoteUser();
			  tokenRequest.client = provider.getClientFromIdentifier(clientIdentifier, request);
		  } else {
			  // This reads the constraints that the security layer stored on the request. It
			  // assumes the list is present and not empty.
			  List<AnnotationPrivilegeConstraint> constraints = (List<AnnotationPrivilegeConstraint>) request.getAttribute(AuthorizationConstraint.class.getName());
			  AnnotationPrivilegeConstraint constraint  = constraints.get(0);
			  // A bearer caller must have passed through the owner privilege. Any other granted
			  // constraint is refused.
			  if (constraint != null && !BEARER_OWNER_PRIVILEGE.equals(constraint.name())) {
				  throw OAuthException.accessDenied();
			  }
		  }
		  FormFields formFields = new FormFields(request);
		  String tokenToInvalidate = formFields.getRequiredField("token");
		  // token is required; token_type_hint is optional and defaults to UNKNOWN when absent.
		  String tokenHint = (String) formFields.get("token_type_hint");  
		  TokenHint hint = null;
		  if (NullOrEmpty.nullOrEmpty(tokenHint)) {
			  hint = TokenHint.UNKNOWN;
		  } else {
			  // The match ignores case, so "access_token" maps to ACCESS_TOKEN. A value matching
			  // no constant makes valueOf throw IllegalArgumentException.
			  hint = TokenHint.valueOf(tokenHint.toUpperCase());
		  }
		  invalidateToken(tokenRequest, tokenToInvalidate, hint);		  
		  try {
			  // The body stays empty. Flushing commits the response status.
			  response.flushBuffer();
		  } catch (IOException e) {
			  LOG.warning(e);
			  throw new InternalServerException(e);
		  }
		} catch (MissingFormFieldException e) {
			// Report a missing required parameter as invalid_request.
			throw OAuthException.invalidRequest(e, e.missingField());
		}		  
	}

	/**
	 * Attempt to revoke the OAuth token.
	 * 
	 * @param tokenRequest Request holding the client that the internal token belongs to
	 * @param tokenToInvalidate The authorisation string, this can be either an access or refresh token
	 * @param tokenHint Hint that the authorisation string is specifically an access or refresh token. UNKNOWN if not provided.
	 * @throws OAuthException if the token cannot be revoked
	 */
	private void invalidateToken(TokenRequest tokenRequest, String tokenToInvalidate, TokenHint tokenHint) throws OAuthException {
		// The TOKEN policy asks the provider to revoke only the given token, as opposed to
		// CASCADE.
		provider.revokeToken(tokenRequest, tokenToInvalidate, tokenHint, RevokePolicy.TOKEN);
	} 	
	
}
