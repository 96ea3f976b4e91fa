/*
 * Handles the OAuth token endpoint by turning a form POST into a JSON token response. doPost
 * checks that the service is available and copies the form fields into a TokenRequest. It then
 * authenticates the calling client before anything else, which fills the client and the client
 * principal that the grant handlers read, and dispatches on grant type. Each grant handler
 * validates its own inputs and produces an approval and a principal, then calls generateTokens.
 * generateTokens creates a user session through assignTokens and renders the token JSON. The
 * authorization-code and refresh-token paths always delete the session they consumed, in a finally
 * block.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(value="/oauth/token", methods="POST", securityOverridable=false))
public class OAuthTokenEndpoint extends HttpServlet {
  public enum GrantType {
    AUTHORIZATION_CODE,
    CLIENT_CREDENTIALS,
    PASSWORD,
    REFRESH_TOKEN;

    /**
     * Upper-cases with the root locale so that locale-specific case rules cannot break the match.
     * An unknown name becomes an unsupported_grant_type error instead of IllegalArgumentException.
     */
    public static GrantType fromString(String value) {
      try {
        return valueOf(value.toUpperCase(Locale.ROOT));
      } catch(IllegalArgumentException e) {
        throw OAuthException.unsupportedGrantType(e);
      }
    }
  }

  private static final long serialVersionUID = -7988539076470015219L;
  /**
   * Added to every successful response so that intermediaries and clients do not cache issued
   * tokens.
   */
  private static final String NO_CACHE_CONTROL_DATA = "no-cache, no-store, max-age=0";

  /**
   * Whether or not a client is allowed to create an approval to allow it to
   * access end user data.
   */
  public static final String CLIENT_APP_PRIVILEGE = "oracle.dbtools.oauth.client.application";

  private final AccessTokensFactory accessTokensFactory;
  private final Authenticators authenticators;
  private final Log LOG;
  private final RoleBasedPrincipals principals;
  /**
   * Carries availability checks, client lookup and authentication, approvals, session storage and
   * bearer-token decoration for every grant path.
   */
  private final OAuthProvider provider;
  private final HttpRequests requests;

  @Inject
  public OAuthTokenEndpoint(Log log, HttpRequests requests, Authenticators authenticators, RoleBasedPrincipals principals,
      AccessTokensFactory accessTokensFactory, OAuthProvider provider) {
    this.LOG = log;
    this.requests = requests;
    this.authenticators = authenticators;
    this.principals = principals;
    this.provider = provider;
    this.accessTokensFactory = accessTokensFactory;
  }

  /**
   * MissingFormFieldException from anywhere in the try block, including the grant handlers, is
   * reported as invalid_request naming the absent field.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    // Runs before the body is parsed, so an unavailable service rejects the request without
    // touching the form.
    provider.checkORDSAvailable();

    try {
      FormFields formFields = new FormFields(request);

      // The required arguments per the authentication grant type are handled in that section below.
      TokenRequest tokenRequest = new TokenRequest();
      String text = formFields.getRequiredField("grant_type");
      tokenRequest.grantType = GrantType.fromString(text.toUpperCase());
      text = formFields.get("client_id");
      tokenRequest.clientId = text;
      text = formFields.get("code");
      tokenRequest.code = text;

      // PKCE code verifier matching the code challenge of the authorization request.
      text = formFields.get("code_verifier");
      tokenRequest.codeVerifier = text;

      // Must match the redirect URI of the authorization request, if one was given there.
      text = formFields.get("redirect_uri");
      tokenRequest.redirectUri = text;
      text = formFields.get("username");
      tokenRequest.username = text;
      text = formFields.get("password");

      // The password is kept as a char array and stays null when the field is absent.
      if(text != null) {
        tokenRequest.password = text.toCharArray();
      }
      text = formFields.get("scope");

      if(text != null) {
        tokenRequest.scopes = Arrays.asList(Text.spaceDelimited(text));
      }
      text = formFields.get("refresh_token");
      tokenRequest.refreshToken = text;
      // Must run before the switch, because every handler reads tokenRequest.client, and
      // clientCredentials also reads clientPrincipal, which only this call sets.
      authenticateTokenEndpointClient(request, tokenRequest);

      String jsonResponse;

      // Since the grant_type field has been required above, we don't need
      // to worry about the 'default'
      switch(tokenRequest.grantType) {
      case PASSWORD:
        jsonResponse = resourceOwnerCredentials(tokenRequest, request);
        break;
      case REFRESH_TOKEN:
        jsonResponse = refreshToken(tokenRequest);
        break;
      case AUTHORIZATION_CODE:
        jsonResponse = authorizationCode(tokenRequest);
        break;
      case CLIENT_CREDENTIALS:
        jsonResponse = clientCredentials(tokenRequest, request);
        break;
      default:
        throw new ServiceUnavailableException();
      }

      try {
        response.setContentType("application/json");
        response.getWriter().print(jsonResponse);
        response.addHeader(HttpHeader.CACHE_CONTROL.text(), NO_CACHE_CONTROL_DATA);
        // Flushing commits the status, the body and the cache header together, and a write failure
        // is reported as a server error.
        response.flushBuffer();
      } catch(IOException e) {
        throw new InternalServerException(e);
      }
    } catch(MissingFormFieldException e) {
      throw OAuthException.invalidRequest(e, e.missingField());
    }
  }

  /**
   * Pairs the issued tokens with the id of the session that stores them, so generateTokens can
   * pass both to the provider.
   */
  private static class TokenAssignment {
    private final AccessTokens accessTokens;
    private final BigDecimal sessionId;

    private TokenAssignment(AccessTokens accessTokens, BigDecimal sessionId) {
      this.accessTokens = accessTokens;
      this.sessionId = sessionId;
    }
  }

  private TokenAssignment assignTokens(OAuthApproval approval, RoleBasedPrincipal principal, OAuthClient client, GrantType grantType) {
    AccessTokens accessTokens;
    // && binds tighter than ||, so the NONE check applies only to authorization codes.
    // client_credentials and password always get an access token only. An authorization code gets
    // a refresh token only for a client that authenticates at this endpoint, and refresh_token
    // grants always get one.
    if(GrantType.CLIENT_CREDENTIALS.equals(grantType) || GrantType.PASSWORD.equals(grantType) ||
        GrantType.AUTHORIZATION_CODE.equals(grantType) && client.tokenEndpointAuthMethod == TokenEndpointAuthMethod.NONE) {
      accessTokens = accessTokensFactory.accessTokenOnly(client);
    } else {
      accessTokens = accessTokensFactory.accessAndRefreshTokens(client);
    }
    // The new session holds the tokens and the principal and is the record that later code and
    // refresh lookups resolve.
    BigDecimal sessionId = provider.createUserSession(approval, accessTokens, principal, client, null);

    if(LOG.isLoggable(Level.FINE)) {
      LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request with id : " + approval.getId());
    }

    return new TokenAssignment(accessTokens, sessionId);
  }

  /**
   * Exchanges a one-time authorization code. The code must resolve to a session with an approval,
   * and the approval must belong to the authenticated auth-code client. The redirect URI and PKCE
   * checks then run in that order.
   */
  private String authorizationCode(TokenRequest tokenRequest) {
    Pair<Session, OAuthApproval> sessionAndApproval = provider.sessionAndApprovalByToken(tokenRequest.code, AccessTokens.TokenType.AUTH_CODE);
    if(sessionAndApproval == null) {
      if(LOG.isLoggable(Level.FINE)) {
        LOG.fine("No session found for specified token");
      }

      throw OAuthException.invalidGrant();
    }

    Session session = sessionAndApproval.first();
    OAuthApproval approval = sessionAndApproval.second();

    try {
      if(approval == null) {
        if(LOG.isLoggable(Level.FINE)) {
          LOG.fine("No session found for specified token");
        }

        throw OAuthException.invalidGrant();
      }

      validateClientBinding(tokenRequest, approval);
      validateRedirectUri(tokenRequest, session);
      validateCodeVerifierAgainstSessionPkce(tokenRequest, session);

      // The principal is rebuilt from the state text stored on the code's session, not from the
      // current request.
      return generateTokens(approval, principals.fromString(session.getState()), tokenRequest.grantType, tokenRequest.client);
    } finally {
      // The finally block deletes the code's session even when validation throws, so a failed
      // attempt still consumes the code. Only positive ids are deleted.
      if(session != null && session.getId().compareTo(BigDecimal.ZERO) > 0) {
        provider.deleteSingleSession(session.getId()); // Authorization codes are single use.
        if(LOG.isLoggable(Level.FINE)) {
          LOG.fine("Revoked OAuth2 user session: " + session.getId() + " for approval request: " + approval);
        }
      }
    }
  }

  private boolean authorizeScope(RoleBasedPrincipal principal, Scope scope) {
    final boolean authorized = scope.authorized(principal);
    return authorized;
  }

  /**
   * compareTo is used rather than equals, so ids that differ only in BigDecimal scale, such as 7
   * and 7.0, count as the same client. The client must also use the auth-code flow, which means
   * refresh tokens are only honoured for such clients.
   */
  private void validateClientBinding(TokenRequest tokenRequest, OAuthApproval approval) {
    OAuthClient client = tokenRequest.client;
    if(client == null || client.dbId == null || approval.getClientDbId() == null
        || approval.getClientDbId().compareTo(client.dbId) != 0
        || !OAuthProviderImpl.AuthFlow.AUTH_CODE.equals(client.authFlow)) {
      throw OAuthException.invalidGrant();
    }
  }

  /**
   * The check is skipped when the authorization request stored no redirect URI. Otherwise the
   * token request must repeat it as an exact, case-sensitive string.
   */
  private void validateRedirectUri(TokenRequest tokenRequest, Session session) {
    String redirectUri = session.getRedirectUri();
    if(redirectUri == null) {
      return;
    }
    if(tokenRequest.redirectUri == null || !redirectUri.equals(tokenRequest.redirectUri)) {
      throw OAuthException.invalidGrant();
    }
  }

  /**
   * Stops at the first scope the principal lacks. An empty collection returns true.
   */
  private boolean authorizeScopes(RoleBasedPrincipal principal, Collection<Scope> scopes) {
    boolean authorized = true;
    for(Scope scope : scopes) {
      authorized = authorizeScope(principal, scope);
      if(!authorized) {
        break;
      }
    }

    return authorized;
  }

  private String clientCredentials(TokenRequest tokenRequest, HttpServletRequest request) {
    OAuthClient client = tokenRequest.client;
    // clientPrincipal is set only by the Basic-authenticated path, so a null here means the client
    // never proved its secret.
    if(!client.authFlow.equals(OAuthProviderImpl.AuthFlow.CLIENT_CRED)) {
      throw OAuthException.invalidGrant();
    }

    RoleBasedPrincipal clientRoles = tokenRequest.clientPrincipal;
    if(clientRoles == null) {
      throw OAuthException.invalidClient(true);
    }

    // Assume grant_type=client_credentials will never require end user approval.
    OAuthApproval approval = provider.checkForExistingApproval(client.clientId, client);
    // An approval without a status counts as none, and the client's own id is used as the
    // approving user for the automatic approval.
    if(approval.status == null) {
      approval = provider.createApproval(null, client.clientId, client, OAuthProviderImpl.Status.APPROVED, null, null);
    }

    return generateTokens(approval, clientRoles, tokenRequest.grantType, tokenRequest.client);
  }

  /**
   * Takes alternating name and value arguments, so it needs an even count. Pairs whose value is
   * null are left out, which drops a null refresh_token for clients that get access tokens only.
   */
  private String generateTokenResponse(Object... parameters) {
    JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
    for(int i = 0; i < parameters.length; i++) {
      String name = (String)parameters[i];
      Object value = parameters[++i];
      if(value != null) {
        json.p(name, value);
      }
    }

    StringWriter text = new StringWriter();
    JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
    return text.toString();
  }

  private String generateTokens(OAuthApproval approval, RoleBasedPrincipal principal, GrantType grantType, OAuthClient client) {
    TokenAssignment assignment = assignTokens(approval, principal, client, grantType);
    AccessTokens accessTokens = assignment.accessTokens;
    // The provider builds the returned access_token from the raw token plus the session id, the
    // client id, the grant name and the lifetime. What the client receives can therefore differ
    // from accessTokens.accessToken().
    String bearerToken = provider.diagnosticBearerToken(accessTokens.accessToken(), assignment.sessionId,
        client.clientId, grantType.name(), accessTokens.accessDurationInSeconds());
    String refreshToken = accessTokens.refreshToken();
    Object[] parameters;

    // No refresh token is returned for client credentials and password grants.
    if(grantType.equals(GrantType.CLIENT_CREDENTIALS) || grantType.equals(GrantType.PASSWORD)) {
      parameters = new Object[] { "access_token", bearerToken, "token_type", "bearer",
          "expires_in", accessTokens.accessDurationInSeconds() };
    } else {
      parameters = new Object[] { "access_token", bearerToken, "token_type", "bearer",
          "expires_in", accessTokens.accessDurationInSeconds(), "refresh_token", refreshToken };
    }

    return generateTokenResponse(parameters);
  }
    
  private RoleBasedPrincipal getPrincipal(HttpServletRequest request) {
    // Create a stripped down request without any headers that may
    // interfere with basic authentication.
    HttpServletRequest noCredentials = requests.modify(request)
        .removeHeaders(HttpHeader.COOKIE, HttpHeader.AUTHORIZATION)
        .build();
    CallbackHandler handler = new ResourceOwnerAuthentication(noCredentials);
    AuthenticationResult result = authenticators.authenticate(handler);

    if(result.isValid()) {
      RoleBasedPrincipal principal = principals.principal(result);
      return principal;
    } else {
      // Any failed resource-owner authentication is reported as invalid_request naming the
      // username and password fields.
      throw OAuthException.invalidRequest("username, password");
    }
  }

  /**
   * Exchanges a refresh token for new tokens after binding the approval to the authenticated
   * client. No redirect URI or PKCE check applies here. The finally block deletes the old session
   * whether or not issuing succeeds, so each refresh token can be used at most once.
   */
  private String refreshToken(TokenRequest tokenRequest) {
    Pair<Session, OAuthApproval> sessionAndApproval = provider.sessionAndApprovalByToken(tokenRequest.refreshToken, AccessTokens.TokenType.REFRESH);
    if(sessionAndApproval == null) {
      if(LOG.isLoggable(Level.FINE)) {
        LOG.fine("No session found for specified token");
      }

      throw OAuthException.invalidGrant();
    }

    Session session = sessionAndApproval.first();
    OAuthApproval approval = sessionAndApproval.second();

    try {
      if(approval == null) {
        if(LOG.isLoggable(Level.FINE)) {
          LOG.fine("No session found for specified token");
        }

        throw OAuthException.invalidGrant();
      }

      validateClientBinding(tokenRequest, approval);

      // As with codes, the principal comes from the state stored on the consumed session.
      return generateTokens(approval, principals.fromString(session.getState()), tokenRequest.grantType, tokenRequest.client);
    } finally {
      if(session != null && session.getId().compareTo(BigDecimal.ZERO) > 0) {
        provider.deleteUserSession(session.getId());
        if(LOG.isLoggable(Level.FINE)) {
          LOG.fine("Revoked OAuth2 user session: " + session.getId() + " for approval request: " + approval);
        }
      }
    }
  }

  /**
   * Only the presence of a Basic Authorization header decides between the confidential and the
   * public path. Any other scheme, or none, falls to the public checks.
   */
  private void authenticateTokenEndpointClient(HttpServletRequest request, TokenRequest tokenRequest) {
    if(hasBasicAuthorizationHeader(request)) {
      authenticateConfidentialClient(request, tokenRequest);
    } else {
      authenticatePublicClient(tokenRequest);
    }
  }

  private boolean hasBasicAuthorizationHeader(HttpServletRequest request) {
    String authorization = request.getHeader(HttpHeader.AUTHORIZATION.text());
    if(authorization == null) {
      return false;
    }

    // Matches "Basic" in any case, followed by the end of the header or by whitespace. "basic abc"
    // passes, while "BasicX" and "Bearer abc" do not.
    return authorization.regionMatches(true, 0, "Basic", 0, 5) &&
        (authorization.length() == 5 || Character.isWhitespace(authorization.charAt(5)));
  }

  /**
   * Requires a client id and a non-empty secret from the header. A client_id form field, when
   * present, must name the same client. The secret is verified before the client is loaded, and
   * the client must be registered for client_secret_basic.
   */
  private void authenticateConfidentialClient(HttpServletRequest request, TokenRequest tokenRequest) {
    BasicClientCredentials credentials = basicClientCredentials(request);
    if(credentials.clientId == null || SecretsUtil.isNullOrEmpty(credentials.clientSecret)) {
      throw OAuthException.invalidClient(true);
    }

    if(tokenRequest.clientId != null && !tokenRequest.clientId.equals(credentials.clientId)) {
      throw OAuthException.invalidClient(true);
    }

    AuthenticationResult authentication = provider.authenticateClient(credentials.clientId, credentials.clientSecret);
    if(!authentication.isValid()) {
      throw OAuthException.invalidClient(true);
    }

    tokenRequest.clientId = credentials.clientId;
    tokenRequest.client = provider.getClientFromIdentifier(credentials.clientId, request);
    if(tokenRequest.client.tokenEndpointAuthMethod != TokenEndpointAuthMethod.CLIENT_SECRET_BASIC) {
      throw OAuthException.invalidClient(true);
    }

    // The authenticated client identity becomes the principal used for client_credentials grants.
    tokenRequest.clientPrincipal = principals.principal(authentication);
  }

  /**
   * Without a Basic header, only authorization_code grants from auth-code clients registered with
   * no endpoint authentication are accepted. PKCE is then required in
   * validateCodeVerifierAgainstSessionPkce.
   */
  private void authenticatePublicClient(TokenRequest tokenRequest) {
    if(tokenRequest.clientId == null) {
      throw OAuthException.invalidClient(true);
    }

    tokenRequest.client = provider.getClientFromIdentifier(tokenRequest.clientId, null);
    if(tokenRequest.grantType != GrantType.AUTHORIZATION_CODE ||
        tokenRequest.client.authFlow != OAuthProviderImpl.AuthFlow.AUTH_CODE ||
        tokenRequest.client.tokenEndpointAuthMethod != TokenEndpointAuthMethod.NONE) {
      throw OAuthException.invalidClient(true);
    }
  }

  private BasicClientCredentials basicClientCredentials(HttpServletRequest request) {
    NameCallback name = new NameCallback("username");
    PasswordCallback password = new PasswordCallback("password", false);
    Callback[] callbacks = new Callback[] { name, password };

    try {
      // The callbacks are filled from the request's Basic Authorization header, and both of the
      // declared failures are reported as server_error.
      new HttpBasicAuthentication(request).handle(callbacks);
      return new BasicClientCredentials(name.getName(), SecretsUtil.toTextSecret(password.getPassword(), true));
    } catch(IOException e) {
      throw OAuthException.serverError(e);
    } catch(UnsupportedCallbackException e) {
      throw OAuthException.serverError(e);
    }
  }

  private static final class BasicClientCredentials {
    private final String clientId;
    private final TextSecret clientSecret;

    private BasicClientCredentials(String clientId, TextSecret clientSecret) {
      this.clientId = clientId;
      this.clientSecret = clientSecret;
    }
  }

  /**
   * Filled in two stages: doPost copies the form fields, then client authentication sets client,
   * clientPrincipal and, for Basic clients, the confirmed clientId.
   */
  class TokenRequest {
    public List<String> scopes;
    OAuthClient client;
    RoleBasedPrincipal clientPrincipal;
    String clientId;
    String code;
    // PKCE code verifier
    String codeVerifier;
    GrantType grantType;
    char[] password;
    String redirectUri;
    String refreshToken;
    String username;

    private TokenRequest() {
    }
  }

  /**
   * Public clients (NONE) must have stored PKCE fields, while other clients are checked only when
   * those fields exist. Once PKCE applies, a missing or unsupported method, a missing verifier or
   * a verifier that fails verification are all reported as invalid_grant.
   */
  private void validateCodeVerifierAgainstSessionPkce(TokenRequest tokenRequest, Session session) {
    String codeChallenge = session.getCodeChallenge();
    String codeChallengeMethod = session.getCodeChallengeMethod();
    boolean hasPkce = Pkce.hasChallengeFields(codeChallenge, codeChallengeMethod);

    if (tokenRequest.client.tokenEndpointAuthMethod == TokenEndpointAuthMethod.NONE && !hasPkce) {
      throw OAuthException.invalidGrant();
    }
    if (!hasPkce) {
      return;
    }
    if (codeChallenge == null || codeChallengeMethod == null
        || !Pkce.isSupportedMethod(codeChallengeMethod)
        || tokenRequest.codeVerifier == null) {
      throw OAuthException.invalidGrant();
    }
    if (!Pkce.verify(tokenRequest.codeVerifier, codeChallenge, codeChallengeMethod)) {
      throw OAuthException.invalidGrant();
    }
  }

  /**
   * The authenticated resource owner must hold every scope the client requires. The approval is
   * looked up or created under the username form field and must be APPROVED before tokens are
   * issued. Every other outcome is access_denied.
   */
  private String resourceOwnerCredentials(TokenRequest tokenRequest, HttpServletRequest request) {
    OAuthClient client = tokenRequest.client;

    // The resource owner is authenticated with username/password and must
    // hold the roles required by the scopes of the client.
    RoleBasedPrincipal principal = getPrincipal(request);
    if(authorizeScopes(principal, client.scopes)) {
      // One client instance can be used by multiple end users, therefore the
      // approval is created per resource owner.
      OAuthApproval approval = provider.checkForExistingApproval(tokenRequest.username, client);
      // A first-time user gets an approval created already approved. An existing approval with any
      // other status leads to access_denied below.
      if(approval.getStatus() == null) {
        approval = provider.createApproval(null, tokenRequest.username, client, OAuthProviderImpl.Status.APPROVED, null, null);
      }

      if(approval.getStatus() == OAuthProviderImpl.Status.APPROVED) {
        return generateTokens(approval, principal, tokenRequest.grantType, tokenRequest.client);
      }

      throw OAuthException.accessDenied();
    }

    if(LOG.isLoggable(Level.FINE)) {
      LOG.fine("Principal is not authorized to access the scopes the client requires");
    }

    throw OAuthException.accessDenied();
  }

  /**
   * Turns a failed scope check into invalid_scope, unlike resourceOwnerCredentials, which reports
   * access_denied for the same check.
   */
  private void verifyClientAccess(RoleBasedPrincipal principal, Set<Scope> scopes) {
    boolean authorized = authorizeScopes(principal, scopes);
    if(!authorized) {
      throw OAuthException.invalidScope();
    }
  }
}
