package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * Stores App Check providers encrypted in the project's secret store and reads them back.
 */
public class AppCheckProviderAdapter extends BAASSecretStoreAdapter {

    /**
     * The CryptoAgent is null when built through AppCheckProviderManager's two-argument
     * constructor.
     */
    public AppCheckProviderAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    /**
     * Parses a decrypted provider and gives it the canonical form of its stored provider id, or
     * the given id when none is stored.
     *
     * @throws IllegalArgumentException when the stored id is not a valid provider key
     */
    public AppCheckProvider parseProvider(String json, String canonicalProviderId) {
        JsonObject object;
        // readObject accepts only a JSON object at the top level; any other text fails here with
        // the library's parsing exception.
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            object = reader.readObject();
        }
        if (!object.containsKey("providerId") || object.isNull("providerId")) {
            // JsonObject is immutable, so a copy with providerId added replaces it.
            object = Json.createObjectBuilder(object).add("providerId", canonicalProviderId).build();
        }
        AppCheckProvider provider = AppCheckProvider.fromJson(object);
        // Only the id is rewritten; type, platform, config, active flag and enforced scopes pass
        // through as parsed.
        return new AppCheckProvider(AppCheckKeyUtils.canonicalizeProviderKey(provider.getProviderId()),
                provider.getProviderType(), provider.getPlatform(), provider.getConfig(), provider.isActive(),
                provider.getEnforced());
    }
}
