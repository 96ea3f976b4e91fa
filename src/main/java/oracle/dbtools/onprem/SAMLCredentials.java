package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * Settings of one SAML identity provider: its entity ID, its single sign-on URL and the
 * certificate (base64 DER) whose key signs its responses.
 */
public class SAMLCredentials implements BAASSecretHandler {

    private final String idpName;
    private final String entityID;
    private final String SSOurl;
    private final String certificate;

    public SAMLCredentials(String idpName, String entityID, String SSOurl, String certificate) {
        this.idpName = idpName;
        this.entityID = entityID;
        this.SSOurl = SSOurl;
        this.certificate = certificate;
    }

    public String getIdpName() {
        return idpName;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getSSOurl() {
        return SSOurl;
    }

    public String getCertificate() {
        return certificate;
    }
}
