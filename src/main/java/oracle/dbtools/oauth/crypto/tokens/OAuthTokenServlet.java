package oracle.dbtools.oauth.crypto.tokens;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;

import java.io.IOException;
import java.io.StringWriter;
import java.security.Principal;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.oauth.OAuthSettings;
import oracle.dbtools.oauth.OAuthTokenEndpoint.GrantType;
import oracle.dbtools.oauth.ResourceOwnerAuthentication;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClient;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * The token endpoint of the built-in clients ({@link OAuthBuiltInClient}), which
 * {@code OAuthBuiltInClientAuthenticator} authenticates. It keeps no database record: the access
 * token names the client and its subject, is sealed with the crypto keys of the schema and starts
 * with {@link #PREFIX}, so that {@link OAuthCryptoTokenAuthenticator} opens it. A confidential
 * client gets a token for itself with the client_credentials grant; with the password grant any
 * built-in client gets one for a resource owner who holds all the client's privileges. Tokens last
 * security.oauth.tokenLifetime (an hour when unset).
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth2/token", methods = "POST", securityOverridable = false))
public class OAuthTokenServlet extends HttpServlet {
  /**
   * Starts every token this endpoint issues.
   */
  public static final String PREFIX = "~";
  /**
   * Claim names of the sealed payload, which OAuthCryptoTokenAuthenticator reads back.
   */
  static final String CLIENT_ID = "client_id";
  static final String SUBJECT = "sub";

  private static final long serialVersionUID = 4163735112842961730L;
  /**
   * Token responses must never be cached.
   */
  private static final String NO_CACHE_CONTROL_DATA = "no-cache, no-store, max-age=0";

  private final transient Authenticators authenticators;
  private final transient HttpRequests requests;
  private final transient RoleBasedPrincipals principals;
  private final transient PrivilegeConstraints privileges;
  private final transient SecurityTokens tokens;
  private final TimeDuration lifetime;

  @Inject
  public OAuthTokenServlet(Authenticators authenticators, HttpRequests requests, RoleBasedPrincipals principals,
      PrivilegeConstraints privileges, SecurityTokens tokens,
      @Optional @Named(OAuthSettings.TOKEN_LIFETIME) TimeDuration lifetime) {
    this.authenticators = authenticators;
    this.requests = requests;
    this.principals = principals;
    this.privileges = privileges;
    this.tokens = tokens;
    // A missing setting falls back to the default of an hour.
    this.lifetime = lifetime == null ? OAuthSettings.DEFAULT_TOKEN_LIFETIME : lifetime;
  }

  /**
   * The client is the built-in client application the request was authenticated as; any other
   * caller is an invalid client.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    try {
      // Read before the client check, so a missing grant_type gives invalid_request even to a
      // caller that is not a built-in client.
      GrantType grantType = GrantType.fromString(new FormFields(request).getRequiredField("grant_type"));
      // Only the client's own credentials count, not a token whose subject has the client's name.
      Principal caller = request.getUserPrincipal();
      OAuthBuiltInClient client = caller instanceof PartyPrincipal
          && ((PartyPrincipal) caller).partyType() == PartyType.CLIENT_APPLICATION ? OAuthBuiltInClient.byClientId(caller.getName()) : null;
      // Also reached when the caller is a client application but not a built-in one.
      if(client == null) {
        throw OAuthException.invalidClient(true);
      }

      String subject;
      switch(grantType) {
      case CLIENT_CREDENTIALS:
        // A public client is verified with no secret, so it cannot stand for itself.
        if(client.verify(null)) {
          throw OAuthException.unauthorizedClient();
        }
        // With client_credentials the client is its own subject.
        subject = caller.getName();
        break;
      case PASSWORD:
        subject = resourceOwner(request, client);
        break;
      default:
        // Codes and refresh tokens need a database record, which built-in clients do not have.
        throw OAuthException.unsupportedGrantType(null);
      }

      // client_id is the caller's name, the value byClientId just resolved.
      String payload = Json.createObjectBuilder().add(CLIENT_ID, caller.getName()).add(SUBJECT, subject).build().toString();
      // Nothing is stored, since the sealed token alone carries the client and subject.
      SecurityToken token = tokens.issue(SecurityToken.Kind.THIRD_PARTY, payload, lifetime);
      // expires_in is in seconds, for example 3600 for the default hour. PREFIX lets the
      // authenticator recognise the token.
      JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS)
          .p("access_token", PREFIX + token)
          .p("token_type", "bearer")
          .p("expires_in", lifetime.convertTo(TimeUnit.SECONDS));
      StringWriter text = new StringWriter();
      JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());

      response.setContentType("application/json");
      response.addHeader(HttpHeader.CACHE_CONTROL.text(), NO_CACHE_CONTROL_DATA);
      response.getWriter().print(text);
      // Flushing commits the status, headers and body.
      response.flushBuffer();
    } catch(MissingFormFieldException e) {
      throw OAuthException.invalidRequest(e, e.missingField());
    } catch(IOException e) {
      throw new InternalServerException(e);
    }
  }

  /**
   * Authenticates the username and password form fields as OAuthTokenEndpoint does for its
   * password grant, without the client's own credentials.
   * @return the name of the resource owner.
   */
  private String resourceOwner(HttpServletRequest request, OAuthBuiltInClient client) {
    // The cookie and Authorization header are dropped so only the username and password fields can
    // authenticate the owner, not the client's credentials or a session.
    HttpServletRequest noCredentials = requests.modify(request)
        .removeHeaders(HttpHeader.COOKIE, HttpHeader.AUTHORIZATION)
        .build();
    AuthenticationResult result = authenticators.authenticate(new ResourceOwnerAuthentication(noCredentials));
    if(!result.isValid()) {
      // Both field names are reported, whichever was wrong.
      throw OAuthException.invalidRequest("username, password");
    }

    RoleBasedPrincipal owner = principals.principal(result);
    // The owner needs every privilege of the client. A client with no privileges admits any valid
    // owner.
    for(String privilege : client.privileges()) {
      if(!privileges.constraint(privilege).authorized(owner)) {
        throw OAuthException.accessDenied();
      }
    }
    return owner.getName();
  }
}
