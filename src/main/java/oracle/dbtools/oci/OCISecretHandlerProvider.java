package oracle.dbtools.oci;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the project's OCI object storage secret, stored under the object store type "oci" by the
 * objs setup, and builds the request signer from its user_ocid, tenancy_ocid, fingerprint and
 * private_key.
 */
public class OCISecretHandlerProvider extends BAASSecretHandlerProvider {
    private final Log log;

    public OCISecretHandlerProvider(final Connection conn, final OCISecretStoreAdapter adapter, final Log log) {
        super(conn, adapter);
        this.log = log;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        // The key "oci" must match the object store type the objs setup stores this secret under.
        final String config = fetchCredential("oci");
        // Malformed JSON or a top-level value that is not an object makes the reader throw before
        // any signer is built.
        final JsonObject objectStore = Json.createReader(new StringReader(config)).readObject();
        try {
            // A missing field makes getString throw NullPointerException, and a non-string one
            // ClassCastException; arguments go tenancy first, then user.
            return new OCISignerV1(objectStore.getString("tenancy_ocid"), objectStore.getString("user_ocid"),
                    objectStore.getString("fingerprint"), objectStore.getString("private_key"), log);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Invalid .pem key used!");
        }
    }
}
