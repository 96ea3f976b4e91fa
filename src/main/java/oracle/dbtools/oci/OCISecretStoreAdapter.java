package oracle.dbtools.oci;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * Secret store form of the OCI object storage credentials.
 */
public class OCISecretStoreAdapter extends BAASSecretStoreAdapter {

    /**
     * Adds nothing of its own; the crypto agent goes straight to the base adapter.
     */
    public OCISecretStoreAdapter(final CryptoAgent crypto) {
        super(crypto);
    }
}
