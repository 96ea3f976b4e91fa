/*
 * Holds OIDC client credentials plus the discovery document URL from which the OIDC protocols read
 * their endpoints.
 */
package oracle.dbtools.onprem;

public class OIDCCredentials extends OAuthCredentials {

    private final String discoveryUrl;

    public OIDCCredentials(String idpName, String clientId, String clientSecret, String discoveryUrl) {
        super(idpName, clientId, clientSecret);
        this.discoveryUrl = discoveryUrl;
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }
}
