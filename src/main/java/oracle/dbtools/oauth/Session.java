package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * OAuth session
 * Holds important values from the authorisation/authentication process for the token.
 */
public class Session {

  /**
   * Identifier of the session record
   */
  private BigDecimal id;
  
  /**
   * OAuth state from the authorize call for the session
   */
  private String state;
  
  /**
   * OAuth redirect_uri from the authorize call.
   */
  private String redirectUri;

  /**
   * Value of PKCE code_challenge passed in the authorize endpoint.
   */
  private String codeChallenge;
  
  /**
   * PKCE (Proof of Key for Code Exchange) code_challenge_method - specifies the hashing/encoding method
   * used by the client to produce the code_challenge.
   * The client generates a code_challenge and sends it as a request parameter while requesting
   * the authorization code from the authorization server.
   * The code_challenge allows the authorization server to verify what the client sent in the Access Token request for the authorization code.
   * If the two values match, the Access Token request can be validated to be made by the same client that made the request for authorization code.
   */
  private String codeChallengeMethod;

  /**
   * Leaves redirect URI and PKCE values null, for sessions created without them.
   */
  public Session(BigDecimal sessionId, String state) {
    this(sessionId, state, null, null, null);
  }
  
  /**
   * Leaves the PKCE challenge and method null.
   */
  public Session(BigDecimal sessionId, String state, String redirectUri) {
    this(sessionId, state, redirectUri, null, null);
  }

  /**
   * Stores the values exactly as given. Any of them may be null, and none are checked here.
   */
  public Session(BigDecimal sessionId, String state, String redirectUri, String codeChallenge, String codeChallengeMethod) {
    this.id = sessionId;
    this.state = state;
    this.redirectUri = redirectUri;
    this.codeChallenge = codeChallenge;
    this.codeChallengeMethod = codeChallengeMethod;
  }

  public BigDecimal getId() {
    return id;
  }

  public String getState() {
    return state;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public String getCodeChallenge() {
    return codeChallenge;
  }

  public String getCodeChallengeMethod() {
    return codeChallengeMethod;
  }
  
}
