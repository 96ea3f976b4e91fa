package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.Set;

/**
 * A container used to hold metadata about a OAuth Client.
 */
class OAuthClient {
    /** Internal DB ID */
    public BigDecimal dbId;
    /** The OAuth hosted flow - Authorization Code (Web Server), client credentials, etc. */
    public OAuthProviderImpl.AuthFlow authFlow;
    /** The OAuth client_id value. */
    public String clientId;
    /** Description of the client */
    public String description;
    /** Support email address of the client */
    public String email;
    /** The name of the OAuth client. */
    public String name;
    /** The redirect_uri used in the client. */
    public String redirectUri;
    /** The response_type, which can differ from auth_flow. */
    public OAuthProviderImpl.ResponseType responseType;
    /** The client secret associated to the client. */
    public String secret;
    /** Support website */
    public String supportUri;
    /** The scopes associated to the client. */
    public Set<Scope> scopes;
    /** Does the client have a logo file? */
    public Boolean hasLogo;

    /**
     * The duration fields are nullable because they are BigDecimal values; this class applies no
     * defaults.
     */
    public BigDecimal tokenDuration;

    public BigDecimal refreshDuration;
    public BigDecimal codeDuration;
	/**
	 * When NONE, the authorization request must carry PKCE challenge fields.
	 */
	public TokenEndpointAuthMethod tokenEndpointAuthMethod;

    public OAuthClient() {
    }

}
