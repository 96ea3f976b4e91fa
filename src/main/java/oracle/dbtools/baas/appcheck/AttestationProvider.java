package oracle.dbtools.baas.appcheck;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Abstract base class for App Check attestation providers.
 * Currently only supports Web providers.
 */
public abstract class AttestationProvider {

    protected final AppCheckProvider providerConfig;
    protected final Log log;

    /**
     * Creates a new attestation provider with the given configuration.
     *
     * @param providerConfig Provider configuration
     * @param log Logger
     */
    public AttestationProvider(AppCheckProvider providerConfig, Log log) {
        this.providerConfig = providerConfig;
        this.log = log;
    }

    /**
     * Verifies an attestation token.
     *
     * @param attestationToken Attestation token from client
     * @param action Action the token was requested for
     * @param deviceInfo Device data sent with the token
     * @return Verification result
     * @throws Exception if verification fails
     */
    public abstract AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception;

    /**
     * Gets the provider type.
     *
     * @return Provider type
     */
    public abstract AppCheckProvider.ProviderType getProviderType();

    /**
     * Validates the provider configuration.
     *
     * @throws Exception if configuration is invalid
     */
    public abstract void validateConfiguration() throws Exception;

    /**
     * Gets a string value from the provider config.
     *
     * @param key Configuration key
     * @return Configuration value, or null if not present
     */
    protected String getConfigString(String key) {
        // This throws if config is null, and config.getString throws if the value is not a JSON
        // string.
        JsonObject config = providerConfig.getConfig();
        return config.containsKey(key) ? config.getString(key) : null;
    }

    /**
     * Gets a string value from the provider config with a default.
     *
     * @param key Configuration key
     * @param defaultValue Default value if key is not present
     * @return Configuration value or default
     */
    protected String getConfigString(String key, String defaultValue) {
        String value = getConfigString(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Checks if the provider is active.
     *
     * @return true if active
     */
    public boolean isActive() {
        return providerConfig.isActive();
    }

    /**
     * Gets the platform this provider applies to.
     *
     * @return Platform
     */
    public AppCheckProvider.Platform getPlatform() {
        return providerConfig.getPlatform();
    }

    /**
     * Gets the provider ID.
     *
     * @return Provider ID
     */
    public String getProviderId() {
        return providerConfig.getProviderId();
    }

    /**
     * Enforces that a provider-reported hostname is in the tenant's configured
     * allowedHostnames list. Providers whose HTTP verification response contains
     * a hostname field should call this before returning ALLOW. Null return means
     * the caller may proceed with ALLOW; non-null means return it and stop.
     *
     * @param hostname the hostname extracted from the provider's verification response
     * @param metadata audit metadata map; the result is built with this map
     * @return {@link AttestationResult} to return immediately on mismatch, or
     *         {@code null} if the hostname is an exact lowercase match.
     */
    protected AttestationResult verifyAllowedHostname(String hostname, Map<String, Object> metadata) {
        Set<String> allowedHostnames = getAllowedHostnames();
        // With no allowlist every token is blocked, so a missing or malformed allowedHostnames
        // fails closed.
        if (allowedHostnames.isEmpty()) {
            return AttestationResult.block("Allowed hostnames are not configured", metadata);
        }

        String normalizedHostname = normalizeHostname(hostname);
        if (normalizedHostname == null) {
            return AttestationResult.block("Provider response hostname is missing", metadata);
        }

        if (!allowedHostnames.contains(normalizedHostname)) {
            return AttestationResult.block("Provider response hostname is not allowed", metadata);
        }

        return null;
    }

    /**
     * Returns the tenant's configured allowedHostnames as a normalized
     * (lowercase, trimmed) set suitable for exact match comparisons.
     * Returns an empty set when allowedHostnames is absent or malformed.
     *
     * @return Normalized set of allowed hostnames
     */
    protected Set<String> getAllowedHostnames() {
        Set<String> allowedHostnames = new HashSet<>();
        JsonObject config = providerConfig.getConfig();
        if (config == null
                || !config.containsKey("allowedHostnames")
                || config.isNull("allowedHostnames")) {
            return allowedHostnames;
        }
        // getJsonArray throws ClassCastException when allowedHostnames is not an array; that case
        // is not turned into an empty set.
        JsonArray values = config.getJsonArray("allowedHostnames");
        if (values == null) {
            return allowedHostnames;
        }
        for (JsonValue value : values) {
            // Non-string and malformed entries are dropped silently, so an allowlist holding only
            // bad entries blocks every request.
            if (value != null && value.getValueType() == JsonValue.ValueType.STRING) {
                String hostname = normalizeHostname(((JsonString) value).getString());
                if (hostname != null) {
                    allowedHostnames.add(hostname);
                }
            }
        }
        return allowedHostnames;
    }

    /**
     * Normalizes a hostname to lowercase, strips a trailing dot, and validates
     * it is a bare hostname (no scheme, path, query, or port). Returns
     * {@code null} for blank, or malformed values.
     */
    static String normalizeHostname(String hostname) {
        if (hostname == null || hostname.isBlank()) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, for example the Turkish
        // dotless i.
        String normalized = hostname.trim().toLowerCase(Locale.ROOT);
        // Rejecting any colon also rejects IPv6 literals and host:port forms.
        if (normalized.contains("://") || normalized.contains("/")
                || normalized.contains("?") || normalized.contains(":")) {
            return null;
        }
        // Only one trailing dot is removed; "example.com." becomes "example.com", but
        // "example.com.." keeps a dot.
        return normalized.endsWith(".") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }
}
