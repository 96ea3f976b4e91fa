package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * Client credentials of one OAuth social provider (google, facebook, github), as stored for the
 * auth method under its name.
 */
public class OAuthCredentials implements BAASSecretHandler {

    private final String idpName;
    private final String clientId;
    private final String clientSecret;

    /**
     * Nothing is checked here; null or blank values are stored as given.
     */
    public OAuthCredentials(String idpName, String clientId, String clientSecret) {
        this.idpName = idpName;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getIdpName() {
        return idpName;
    }

    /**
     * getClientId is the only accessor here that overrides BAASSecretHandler, so the name and
     * secret are read through this class.
     */
    @Override
    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
