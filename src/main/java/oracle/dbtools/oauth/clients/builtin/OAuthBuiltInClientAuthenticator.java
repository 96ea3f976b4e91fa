/*
 * Authenticates callers as one of the built-in OAuth clients. authenticate gathers name, password,
 * request and identity domain from the callback handler, falls back to the client_id form
 * parameter when no credentials were given, and passes the pair to verify, which looks up the
 * built-in client. Unknown clients produce an unknown result, while a wrong secret for a known
 * client raises invalid_client.
 */
package oracle.dbtools.oauth.clients.builtin;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.oauth.OAuthClientAuthenticatorBase;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(ring = 5, value = Integer.MAX_VALUE)
public class OAuthBuiltInClientAuthenticator extends OAuthClientAuthenticatorBase implements Authenticator {

  @Inject
  OAuthBuiltInClientAuthenticator(RoleBasedPrincipals principals) {
    super(principals);
  }
  
  @Override
  public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
    NameCallback name = new NameCallback("username");
    PasswordCallback password = new PasswordCallback("password", false);
    HttpServletRequestCallback request = new HttpServletRequestCallback();
    IdentityDomainCallback identity = new IdentityDomainCallback();
    
    try {
      // Any I/O or unsupported-callback failure from the handler is reported as an OAuth server
      // error.
      callbackHandler.handle(new Callback[] { name, password, request, identity });
    } catch (IOException | UnsupportedCallbackException e) {
      throw OAuthException.serverError(e);
    }
    
    String clientId = name.getName();
    TextSecret clientSecret = SecretsUtil.toTextSecret(password.getPassword(), true);
    // Only when neither a name nor a secret was supplied is the client_id parameter used, which is
    // how addCredentials presents public clients.
    if(clientId == null && SecretsUtil.isNullOrEmpty(clientSecret)) {
      clientId = request.getRequest().getParameter("client_id");
    }
    
    String grantType = request.getRequest().getParameter("grant_type");
    String token = request.getRequest().getParameter("token");
    
    // Requests with neither grant_type nor token are not handled; for example, a request with
    // client_id but neither of those parameters returns unknown.
    if(clientId == null || (NullOrEmpty.nullOrEmpty(grantType) && NullOrEmpty.nullOrEmpty(token))) {
      return AuthenticationResult.unknown();
    }

    AuthenticationResult result = verify(clientId, clientSecret);
    switch (result.status()) {
    case VALID: {
      IdentityDomain identityDomain = identity.getIdentityDomain();
      // The identity domain obtained from the callback is attached to the valid result before it
      // is returned.
      return result.modify().identityDomain(identityDomain).build();
    }
    case INVALID: {
      throw OAuthException.invalidClient(true);
    }
    default: {
      return AuthenticationResult.unknown();
    }
    }
  }

  @Override
  protected AuthenticationResult verify(String clientId, TextSecret clientSecret) {
    // Unregistered ids return unknown rather than invalid, so only a known built-in id with a
    // wrong secret leads to invalid_client in authenticate.
    OAuthBuiltInClient builtIn = OAuthBuiltInClient.byClientId(clientId);
    if(builtIn == null) {
      return AuthenticationResult.unknown();
    }

    boolean valid = builtIn.verify(clientSecret);
    if(valid) {
      return AuthenticationResult
        .valid(clientId)
        .partyType(PartyType.CLIENT_APPLICATION)
        .add("OAuth2 Client Application")
        .build();
    }

    return invalid();
  }
  
}
