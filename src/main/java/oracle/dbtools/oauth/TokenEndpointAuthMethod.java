package oracle.dbtools.oauth;

// Supported token_endpoint_auth_method values for OAuth clients.
//   client_secret_basic: the client authenticates using HTTP Basic authentication
//                        with its client identifier and secret.
//   none:                the client does not authenticate with the authorization server.
enum TokenEndpointAuthMethod {
  CLIENT_SECRET_BASIC, NONE;
  
  /**
   * Matches ignoring case, so "client_secret_basic" maps to CLIENT_SECRET_BASIC. Returns null for
   * null or unrecognised input rather than throwing.
   */
  static TokenEndpointAuthMethod value(String value) {
    if (value == null) {
      return null;
    }
    for(TokenEndpointAuthMethod method : TokenEndpointAuthMethod.values()) {
      if (method.name().equalsIgnoreCase(value)) {
        return method;
      }
    }
    return null;
  }
}
