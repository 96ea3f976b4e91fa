package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * Secret store form of the settings of a SAML sign-in method.
 */
public class SAMLSecretStoreAdapter extends BAASSecretStoreAdapter {

    public SAMLSecretStoreAdapter(final CryptoAgent crypto) {
        super(crypto);
    }
}
