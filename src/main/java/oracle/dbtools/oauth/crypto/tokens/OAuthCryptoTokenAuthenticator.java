package oracle.dbtools.oauth.crypto.tokens;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClient;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates the bearer tokens that {@link OAuthTokenServlet} issues, those starting with "~":
 * a token that the crypto keys of the schema open, unaltered and not expired, gives its subject
 * with the privileges of its built-in client as scopes; any other such token is invalid. Other
 * tokens, and requests with no schema keys, are left to the other authenticators.
 */
@Provides
@Priority(ring = 0, value = Integer.MAX_VALUE)
public class OAuthCryptoTokenAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator {
  private final ScopeBasedPrincipals principals;
  private final SecurityTokens tokens;

  @Inject
  OAuthCryptoTokenAuthenticator(Challenges challenges, ScopeBasedPrincipals principals, @Optional SecurityTokens tokens) {
    super(challenges);
    this.principals = principals;
    // Null when there are no schema keys, and verify then declines every token.
    this.tokens = tokens;
  }

  @Override
  protected AuthenticationResult verify(String token) {
    // unknown rather than invalid, so other authenticators still try the token.
    if(tokens == null || !token.startsWith(OAuthTokenServlet.PREFIX)) {
      return AuthenticationResult.unknown();
    }
    // Null when the token was sealed with other keys, altered, or has expired.
    String payload = tokens.verify(SecurityToken.Kind.THIRD_PARTY, token.substring(OAuthTokenServlet.PREFIX.length()));
    if(payload == null) {
      return AuthenticationResult.invalid(invalidTokenChallenge());
    }

    JsonObject claims;
    try(JsonReader reader = Json.createReader(new StringReader(payload))) {
      claims = reader.readObject();
    }
    // The token carries only client_id and sub. The scopes come from the client's privileges at
    // verification time.
    OAuthBuiltInClient client = OAuthBuiltInClient.byClientId(claims.getString(OAuthTokenServlet.CLIENT_ID));
    return AuthenticationResult.valid(principals.builder(claims.getString(OAuthTokenServlet.SUBJECT))
        .add(client.privileges())
        .build());
  }
}
