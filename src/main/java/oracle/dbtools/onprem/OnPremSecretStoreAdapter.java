package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * Secret store form of the client credentials of a social or OIDC sign-in method.
 */
public class OnPremSecretStoreAdapter extends BAASSecretStoreAdapter {

    public OnPremSecretStoreAdapter(final CryptoAgent crypto) {
        super(crypto);
    }
}
