package oracle.dbtools.idcs;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * Secret store form of the IDCS admin credentials (domain_url, adminClientId, adminClientSecret).
 */
public class IDCSSecretStoreAdapter extends BAASSecretStoreAdapter {

    /**
     * Adds nothing to the superclass; the CryptoAgent is passed on unchanged.
     */
    public IDCSSecretStoreAdapter(final CryptoAgent crypto) {
        super(crypto);
    }
}
