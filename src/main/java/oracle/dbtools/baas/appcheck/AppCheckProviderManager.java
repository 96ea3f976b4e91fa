package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Manager for App Check provider operations. Handles provider CRUD operations.
 */
public class AppCheckProviderManager {

    private final Connection conn;
    private final Log log;
    private final AppCheckProviderAdapter adapter;

    /**
     * Indicates the backing keystore/vault is temporarily busy/unavailable.
     */
    public static final class KeyStoreUnavailableException extends Exception {
        public KeyStoreUnavailableException(String message) {
            super(message);
        }

        public KeyStoreUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public AppCheckProviderManager(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.log = log;
        this.adapter = new AppCheckProviderAdapter(crypto);
    }

    public AppCheckProviderManager(Connection conn, Log log) {
        this(conn, null, log);
    }

    /**
     * Creates a new App Check provider for a project and stores it in the vault.
     *
     * @param projectId Project ID
     * @param providerId Provider ID
     * @param providerType Provider type (recaptchaV3, turnstile, etc.)
     * @param platform Platform (web)
     * @param config Provider configuration
     * @return Created AppCheckProvider object
     * @throws Exception if creation fails
     */
    public AppCheckProvider createProvider(String projectId,
                                           String providerId,
                                           AppCheckProvider.ProviderType providerType,
                                           AppCheckProvider.Platform platform,
                                           JsonObject config) throws Exception {
        return createProvider(projectId, providerId, providerType, platform, config, null);
    }

    /**
     * Creates a new App Check provider with an explicit list of enforced scopes.
     * Secrets omitted from {@code config} are taken over from the stored provider
     * (see {@link #preserveExistingSecretConfig}) before the merged config is
     * validated, encrypted and stored. The stored provider is always active.
     *
     * @param enforced raw or canonical BaaS scopes (null/empty keeps the provider
     *                 audit-only)
     * @throws Exception when the config fails validation or storing fails — the
     *                   provider is NOT stored in that case.
     */
    public AppCheckProvider createProvider(String projectId,
                                           String providerId,
                                           AppCheckProvider.ProviderType providerType,
                                           AppCheckProvider.Platform platform,
                                           JsonObject config,
                                           List<String> enforced) throws Exception {
        // This rejects a providerId whose embedded platform differs from the platform argument
        // before anything is read or stored.
        String normalizedProviderId = canonicalProviderKey(providerId, platform);
        // Merging has to happen before validation so that an update leaving out the secret still
        // passes the secretKey/apiKey presence checks.
        JsonObject mergedConfig = preserveExistingSecretConfig(projectId, normalizedProviderId, providerType, platform, config);
        validateConfig(providerType, platform, mergedConfig);
        // Every create stores the provider as active, including when it replaces an existing one.
        AppCheckProvider provider = new AppCheckProvider(normalizedProviderId, providerType, platform, mergedConfig, true, enforced);

        // Encrypt provider JSON
        String providerJson = provider.toJson().toString();
        byte[] plaintext = providerJson.getBytes(StandardCharsets.UTF_8);
        // Only the encrypted form is written; the plaintext JSON holds secrets and is not
        // persisted.
        String encryptedJson = adapter.convertToKeyStore(plaintext);

        // Store in vault
        createProviderInKeyStore(projectId, normalizedProviderId, encryptedJson);

        return provider;
    }

    /**
     * Preserve stored provider secrets when the client omits them, so the secret
     * never has to be sent back to the client.
     */
    private JsonObject preserveExistingSecretConfig(String projectId,
                                                    String normalizedProviderId,
                                                    AppCheckProvider.ProviderType providerType,
                                                    AppCheckProvider.Platform platform,
                                                    JsonObject config) throws KeyStoreUnavailableException {
        // A null config is passed through, and validateConfig then rejects it for missing
        // ttlSeconds.
        if (config == null) {
            return null;
        }
        // This read can throw KeyStoreUnavailableException or IllegalArgumentException, which
        // stops the create before anything is written.
        AppCheckProvider existing = getProvider(projectId, normalizedProviderId);
        if (existing == null || existing.getConfig() == null) {
            return config;
        }

        JsonObject existingConfig = existing.getConfig();
        JsonObjectBuilder builder = Json.createObjectBuilder(config);
        // Each type keeps only the secret that validateConfig requires for it; any other omitted
        // field is not carried over.
        switch (providerType) {
            case RECAPTCHA_ENTERPRISE:
                preserveExistingField(builder, config, existingConfig, "apiKey");
                break;
            case RECAPTCHA_V3:
            case TURNSTILE:
            case HCAPTCHA:
                preserveExistingField(builder, config, existingConfig, "secretKey");
                break;
            default:
                break;
        }
        return builder.build();
    }

    private static void preserveExistingField(JsonObjectBuilder builder,
                                              JsonObject config,
                                              JsonObject existingConfig,
                                              String key) {
        // A key sent with an explicit JSON null is treated as omitted, so the stored secret is
        // restored rather than cleared.
        if (config.containsKey(key) && !config.isNull(key)) {
            return;
        }
        if (existingConfig.containsKey(key) && !existingConfig.isNull(key)) {
            JsonValue value = existingConfig.get(key);
            if (value != null) {
                builder.add(key, value);
            }
        }
    }

    /**
     * Fetches a provider by providerId from the vault. The decrypted providerId
     * is matched case-insensitively against the requested one before returning.
     *
     * @param projectId Project ID
     * @param providerId Provider ID
     * @return AppCheckProvider object, or null if not found
     * @throws KeyStoreUnavailableException if the key store is unavailable
     * @throws IllegalArgumentException if the request or project is rejected
     */
    public AppCheckProvider getProvider(String projectId, String providerId) throws KeyStoreUnavailableException, IllegalArgumentException {
        // Passing null skips the platform-consistency check, so lookups accept any well-formed
        // key.
        String normalizedProviderId = canonicalProviderKey(providerId, null);

        byte[] encryptedProvider;
        try {
            encryptedProvider = fetchProviderFromKeyStore(normalizedProviderId);
        } catch (KeyStoreUnavailableException e) {
            // Preserve typed failures for callers.
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch AppCheck provider", e);
        }
        // The key store reports a 404 or a missing blob as null.
        if (encryptedProvider == null) {
            // Nothing returned by the key store means no provider is configured.
            return null;
        }

        AppCheckProvider provider;
        try {
            // Decrypt the provider
            String decryptedJson = adapter.convertFromKeyStore(encryptedProvider);

            // Parse and normalize the provider
            provider = adapter.parseProvider(decryptedJson, normalizedProviderId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch AppCheck provider", e);
        }

        // Confirm case-insensitive match against the stored value
        if (!normalizedProviderId.equalsIgnoreCase(provider.getProviderId())) {
            return null;
        }

        return provider;
    }

    /**
     * Validates provider configuration based on provider type and platform.
     *
     * @param providerType Provider type
     * @param platform Platform
     * @param config Provider configuration
     * @throws Exception if validation fails
     */
    private void validateConfig(AppCheckProvider.ProviderType providerType, AppCheckProvider.Platform platform, JsonObject config) throws Exception {
        boolean hasTtl = config != null && config.containsKey("ttlSeconds") && !config.isNull("ttlSeconds");
        if (!hasTtl) {
            throw new Exception("Provider config requires ttlSeconds");
        }
        try {
            // A non-integer JSON number is converted by JsonNumber.intValue and truncated, so 0.5
            // becomes 0 and is then rejected.
            int ttlSeconds = config.getInt("ttlSeconds");
            if (ttlSeconds <= 0) {
                throw new Exception("ttlSeconds must be > 0");
            }
        } catch (ClassCastException | NullPointerException e) {
            throw new Exception("ttlSeconds must be an integer");
        }

        switch (providerType) {
            case RECAPTCHA_ENTERPRISE:
                if (!isWebPlatform(platform)) {
                    throw new Exception("reCAPTCHA Enterprise is only supported for web platform");
                }
                // For reCAPTCHA Enterprise and the other types, only the secret's key has to be
                // present, so an explicit null secret passes validation.
                if (!config.containsKey("projectId") || !config.containsKey("apiKey")) {
                    throw new Exception("reCAPTCHA Enterprise requires projectId and apiKey");
                }
                if (!config.containsKey("scoreThreshold") || config.isNull("scoreThreshold")) {
                    throw new Exception("reCAPTCHA Enterprise requires scoreThreshold");
                }
                try {
                    // A non-number value raises ClassCastException, which is reported as "must be
                    // a number". The range check throws IllegalArgumentException, which is
                    // rethrown so its own message survives.
                    double scoreThreshold = config.getJsonNumber("scoreThreshold").doubleValue();
                    if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
                        throw new IllegalArgumentException("scoreThreshold must be between 0.0 and 1.0");
                    }
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }
                    throw new Exception("scoreThreshold must be a number");
                }
                break;
            case RECAPTCHA_V3:
                if (!isWebPlatform(platform)) {
                    throw new Exception("reCAPTCHA v3 is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("reCAPTCHA v3 requires secretKey");
                }
                if (!config.containsKey("scoreThreshold") || config.isNull("scoreThreshold")) {
                    throw new Exception("reCAPTCHA v3 requires scoreThreshold");
                }
                try {
                    double scoreThreshold = config.getJsonNumber("scoreThreshold").doubleValue();
                    if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
                        throw new IllegalArgumentException("scoreThreshold must be between 0.0 and 1.0");
                    }
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }
                    throw new Exception("scoreThreshold must be a number");
                }
                break;
            case TURNSTILE:
                if (!isWebPlatform(platform)) {
                    throw new Exception("Turnstile is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("Turnstile requires secretKey");
                }
                // An explicit null scoreThreshold is allowed for Turnstile and hCaptcha; only a
                // non-null value is rejected.
                if (config.containsKey("scoreThreshold") && !config.isNull("scoreThreshold")) {
                    throw new Exception("Turnstile config must not include scoreThreshold");
                }
                break;
            case HCAPTCHA:
                if (!isWebPlatform(platform)) {
                    throw new Exception("hCaptcha is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("hCaptcha requires secretKey");
                }
                if (config.containsKey("scoreThreshold") && !config.isNull("scoreThreshold")) {
                    throw new Exception("hCaptcha config must not include scoreThreshold");
                }
                break;
            default:
                // No extra validation for other provider types.
                break;
        }
    }

    private static boolean isWebPlatform(AppCheckProvider.Platform platform) {
        return platform == AppCheckProvider.Platform.WEB;
    }

    static String canonicalProviderKey(String providerId, AppCheckProvider.Platform expectedPlatform) {
        String canonicalProviderId = AppCheckKeyUtils.canonicalizeProviderKey(providerId);
        if (expectedPlatform != null) {
            String expected = AppCheckKeyUtils.normalizePlatform(expectedPlatform.getValue());
            String actualOuterPlatform = AppCheckKeyUtils.platformFromProviderKey(canonicalProviderId);
            if (!expected.equals(actualOuterPlatform)) {
                throw new IllegalArgumentException("providerId platform must match platform field: " + expected);
            }
        }
        return canonicalProviderId;
    }

    /**
     * Creates an App Check provider in the Vault.
     */
    private static final String APPCHECK_CREATE_PLSQL =
            "DECLARE "
            + "  l_response json_object_t; "
            + "  status number; "
            + "  project_id varchar2(100) := ?; "
            + "  key_type varchar2(100) := ?; "
            + "  data_blob blob := ?; "
            + "BEGIN "
            + "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_APPCHECK(project_id, key_type, data_blob, l_response, status); "
            + "  ? := status; "
            + "  ? := l_response.stringify; "
            + "END; ";

    private void createProviderInKeyStore(String projectId, String keyType, String encryptedJson) throws Exception {
        if (projectId == null || projectId.isBlank()) {
            throw new Exception("Missing projectId for AppCheck provider storage");
        }

        // The blob is created on the same connection and is not freed here.
        try (CallableStatement stmt = conn.prepareCall(APPCHECK_CREATE_PLSQL)) {
            Blob blob = conn.createBlob();
            blob.setBytes(1, encryptedJson.getBytes(StandardCharsets.UTF_8));

            // Bind template params: project_id (IN), keyType (IN), data_blob (IN), status (OUT), response (OUT)
            stmt.setString(1, projectId);
            stmt.setString(2, keyType);
            stmt.setBlob(3, blob);
            // Binds 4 and 5 are the two OUT "?" placeholders, in the order they appear after the
            // three IN declarations.
            stmt.registerOutParameter(4, Types.NUMERIC);  // status OUT
            stmt.registerOutParameter(5, Types.CHAR);     // response OUT

            stmt.execute();

            int httpStatus = stmt.getInt(4);

            // Any status other than 200 counts as a failed write, including other 2xx codes.
            if (httpStatus != 200) {
                log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_STORE, AppCheckMessages.Reason.KEY_STORE_WRITE_FAILED, httpStatus));
                throw new Exception("Failed to create AppCheck provider");
            }

        } catch (SQLException e) {
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_STORE, AppCheckMessages.Reason.DATABASE_ERROR));
            throw new Exception("Failed to create AppCheck provider", e);
        }
    }

    // Binds: key type (IN), encrypted data (OUT), status (OUT).
    private static final String SECRET_FETCH_PLSQL =
            "BEGIN\n"
            + " BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \n"
            + "END;";
    /**
     * Fetches AppCheck provider from the Vault.
     *
     * @throws IllegalArgumentException        request/project rejected (400/403)
     * @throws Exception                       other DB/ORDS failures
     * @throws KeyStoreUnavailableException    service unavailable (503)
     * @return byte[] encrypted blob, or null if provider not found
     */
    private byte[] fetchProviderFromKeyStore(String keyType) throws Exception {
        try (CallableStatement stmt = this.conn.prepareCall(SECRET_FETCH_PLSQL)) {
            stmt.setString(1, keyType);
            stmt.registerOutParameter(2, Types.BLOB);   // encryptedData OUT
            stmt.registerOutParameter(3, Types.INTEGER); // status OUT
            stmt.execute();
            int status = stmt.getInt(3);

            switch (status) {
                case 200: {
                    Blob blob = stmt.getBlob(2);
                    if (blob == null) {
                        return null;
                    }
                    // The blob length is cast to int, so this assumes the stored provider is under
                    // 2 GB.
                    return blob.getBytes(1, (int) blob.length());
                }
                case 404:
                    return null;
                case 400: // bad secret request (bind issue/malformed arg)
                    throw new IllegalArgumentException("Invalid Secret Request!");
                case 403: // auth/vault rejection
                    throw new IllegalArgumentException("Invalid Project!");
                case 503: // service unavailable
                    throw new KeyStoreUnavailableException("AppCheck key store unavailable");
                default:
                    log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_FETCH, AppCheckMessages.Reason.KEY_STORE_READ_FAILED, status));
                    throw new Exception("Failed to fetch AppCheck provider");
            }
        } catch (SQLException e) {
            throw new Exception("Failed to fetch AppCheck provider", e);
        }
    }
}
