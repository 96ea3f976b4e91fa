package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model for an App Check attestation provider configuration.
 *
 * <p>
 * <strong>Security note:</strong> {@link #getConfig()} may return provider
 * secrets (for example <code>secretKey</code>, <code>apiKey</code>, or a
 * <code>serviceAccountJson</code>). Use {@link #toPanelJson()} for any value
 * returned to the frontend — it strips secrets from the config and only reports
 * whether each secret is configured.
 */
public class AppCheckProvider {

    /**
     * These tokens are matched exactly, with no trimming or case folding, by isEnforcedFor, so
     * stored enforced entries must use this spelling.
     */
    public static final String SCOPE_BAAS_AUTH = "baas-auth";
    public static final String SCOPE_BAAS_DATABASE = "baas-database";
    public static final String SCOPE_BAAS_STORAGE = "baas-storage";


    /**
     * Enum representing supported provider types.
     */
    public enum ProviderType {
        /**
         * The string values are the persisted "provider" field; renaming one breaks fromString for
         * every stored provider that uses it.
         */
        RECAPTCHA_V3("recaptchaV3"),
        TURNSTILE("turnstile"),
        HCAPTCHA("hcaptcha"),
        RECAPTCHA_ENTERPRISE("recaptchaEnterprise");

        private final String value;

        ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Surrounding whitespace is trimmed but the match is case-sensitive, so "Turnstile" is
         * rejected while " turnstile " is accepted.
         */
        public static ProviderType fromString(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Unknown provider type: null");
            }
            String candidate = value.trim();
            for (ProviderType type : ProviderType.values()) {
                if (type.value.equals(candidate)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown provider type: " + value);
        }
    }

    public enum Platform {
        WEB("web");

        private final String value;

        Platform(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Unlike ProviderType, matching ignores case and does not trim; a null value matches
         * nothing and ends in the exception.
         */
        public static Platform fromString(String value) {
            for (Platform p : Platform.values()) {
                if (p.value.equalsIgnoreCase(value)) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Unknown platform: " + value);
        }
    }

    private final String providerId;
    private final ProviderType providerType;
    private final Platform platform;
    private final JsonObject config;
    private final boolean active;

    /**
     * Normalized list of BaaS services for which App Check is <em>enforced</em>.
     * Persisted together with the provider JSON. Canonical values are
     * {@link #SCOPE_BAAS_AUTH}, {@link #SCOPE_BAAS_DATABASE},
     * {@link #SCOPE_BAAS_STORAGE}.
     * Normalized means blank-stripped and de-duplicated. The
     * container is unmodifiable. Immutable value; null/empty becomes the empty list.
     */
    private final List<String> enforced;

    public AppCheckProvider(String providerId, ProviderType providerType, Platform platform,
                            JsonObject config, boolean active) {
        this(providerId, providerType, platform, config, active, List.of());
    }

    public AppCheckProvider(String providerId, ProviderType providerType, Platform platform,
                            JsonObject config, boolean active, List<String> enforced) {
        this.providerId = providerId;
        this.providerType = providerType;
        this.platform = platform;
        this.config = config;
        this.active = active;
        // Entries are kept as given apart from dropping null and blank ones, so " baas-auth" stays
        // distinct from "baas-auth" and never satisfies isEnforcedFor.
        if (enforced == null || enforced.isEmpty()) {
            this.enforced = List.of();
        } else {
            // Normalize on construction: drop null/blank entries and dedupe.
            Set<String> unique = new HashSet<>();
            for (String s : enforced) {
                if (s == null) {
                    continue;
                }
                if (!s.isBlank()) {
                    unique.add(s);
                }
            }
            this.enforced = Collections.unmodifiableList(new ArrayList<>(unique));
        }
    }

    public String getProviderId() {
        return providerId;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public Platform getPlatform() {
        return platform;
    }

    public JsonObject getConfig() {
        return config;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * @return the normalized (unmodifiable) list of enforced BaaS service scope tokens
     *         ({@link #SCOPE_BAAS_AUTH} / {@link #SCOPE_BAAS_DATABASE} /
     *         {@link #SCOPE_BAAS_STORAGE}), or an empty list for audit-only providers.
     */
    public List<String> getEnforced() {
        return enforced;
    }

    /**
     * @return {@code true} if App Check is enforced for the given service scope.
     */
    public boolean isEnforcedFor(String requiredScope) {
        // Null or blank scopes are never enforced, which keeps a missing scope from matching
        // anything.
        return requiredScope != null && !requiredScope.isBlank() && enforced.contains(requiredScope);
    }

    /**
     * This form keeps provider secrets and is what gets encrypted and stored; it must not be
     * returned to the frontend.
     */
    public JsonObject toJson() {
        JsonArrayBuilder enforcedArr = Json.createArrayBuilder();
        // The constructor already removed blank entries, so this filter only repeats that rule.
        for (String scope : enforced) {
            if (scope != null && !scope.isBlank()) {
                enforcedArr.add(scope);
            }
        }
        // JsonObjectBuilder.add throws on a null value, so a provider with a null id, type,
        // platform or config cannot be serialized.
        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add("providerId", providerId)
                .add("provider", providerType.getValue())
                .add("platform", platform.getValue())
                .add("config", config)
                .add("active", active)
                .add("enforced", enforcedArr);
        return builder.build();
    }

    /**
     * Returns a frontend-safe JSON representation of this provider: the config is
     * sanitized so provider secrets are never returned. <code>secretKey</code> and
     * <code>apiKey</code> are replaced with presence booleans (<code>secretKeySet</code>,
     * <code>apiKeySet</code>); an object <code>serviceAccountJson</code> is copied with
     * its <code>private_key</code> replaced by <code>privateKeySet</code>, any other
     * value by <code>serviceAccountJsonSet</code>.
     *
     * @return JsonObject safe to return to the frontend.
     */
    public JsonObject toPanelJson() {
        JsonArrayBuilder enforcedArr = Json.createArrayBuilder();
        for (String scope : enforced) {
            if (scope != null && !scope.isBlank()) {
                enforcedArr.add(scope);
            }
        }

        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add("providerId", providerId)
                .add("provider", providerType.getValue())
                .add("platform", platform.getValue())
                .add("config", sanitizedConfig())
                .add("active", active)
                .add("enforced", enforcedArr);
        return builder.build();
    }

    private JsonObject sanitizedConfig() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if (config == null) {
            return builder.build();
        }
        // Secret keys are replaced by presence flags; for example
        // {"secretKey":"x","ttlSeconds":60} becomes {"secretKeySet":true,"ttlSeconds":60}. Any new
        // secret field must get its own branch here or it is copied out verbatim.
        for (String key : config.keySet()) {
            JsonValue value = config.get(key);
            if ("secretKey".equals(key)) {
                builder.add("secretKeySet", value != null && value != JsonValue.NULL);
            } else if ("apiKey".equals(key)) {
                builder.add("apiKeySet", value != null && value != JsonValue.NULL);
            } else if ("serviceAccountJson".equals(key)) {
                addSanitizedServiceAccount(builder, value);
            } else if (value != null) {
                builder.add(key, value);
            }
        }
        return builder.build();
    }

    private static void addSanitizedServiceAccount(JsonObjectBuilder builder, JsonValue value) {
        if (value == null || value == JsonValue.NULL) {
            builder.add("serviceAccountJsonSet", false);
            return;
        }
        // A non-object service account, such as a string holding JSON, is reported only as present
        // because its contents cannot be stripped field by field.
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            builder.add("serviceAccountJsonSet", true);
            return;
        }

        JsonObject serviceAccount = value.asJsonObject();
        JsonObjectBuilder serviceAccountBuilder = Json.createObjectBuilder();
        for (String serviceAccountKey : serviceAccount.keySet()) {
            JsonValue serviceAccountValue = serviceAccount.get(serviceAccountKey);
            if ("private_key".equals(serviceAccountKey)) {
                serviceAccountBuilder.add("privateKeySet", serviceAccountValue != null && serviceAccountValue != JsonValue.NULL);
            } else if (serviceAccountValue != null) {
                serviceAccountBuilder.add(serviceAccountKey, serviceAccountValue);
            }
        }
        builder.add("serviceAccountJson", serviceAccountBuilder);
    }

    public static AppCheckProvider fromJson(JsonObject json) {
        // Default missing enforced to an empty list (audit-only).
        List<String> enforced = new ArrayList<>();
        // A malformed "enforced" value, such as a non-array, is ignored and leaves the provider
        // audit-only instead of failing the whole parse.
        if (json != null && json.containsKey("enforced") && !json.isNull("enforced")) {
            try {
                JsonArray arr = json.getJsonArray("enforced");
                if (arr != null) {
                    for (JsonValue v : arr) {
                        // Non-string entries, such as numbers, are skipped without error.
                        if (v == null || v.getValueType() != JsonValue.ValueType.STRING) {
                            continue;
                        }
                        String s = ((JsonString) v).getString();
                        if (s != null && !s.isBlank()) {
                            enforced.add(s);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }

        // Unlike "enforced", these fields are required: a missing providerId, provider or platform
        // throws, and a null json throws here.
        return new AppCheckProvider(
                json.getString("providerId"),
                ProviderType.fromString(json.getString("provider")),
                Platform.fromString(json.getString("platform")),
                json.getJsonObject("config"),
                json.getBoolean("active", false),
                enforced
        );
    }

    /**
     * Returns a copy of this provider with an updated config.
     */
    public AppCheckProvider withUpdatedConfig(JsonObject newConfig) {
        return new AppCheckProvider(providerId, providerType, platform, newConfig, active, enforced);
    }

    /**
     * Returns a copy of this provider with the specified active state (no other
     * changes).
     */
    public AppCheckProvider withActive(boolean active) {
        // Keeping the already-normalized list means the constructor's normalization just runs
        // again with the same result.
        return new AppCheckProvider(providerId, providerType, platform, config, active, this.enforced);
    }

    /**
     * Returns a copy with a different enforced list. The {@code Set} overload
     * delegates to the {@code List} overload.
     */
    public AppCheckProvider withEnforced(Set<String> enforced) {
        // Uses the raw ArrayList type, so element types are not checked at compile time.
        return withEnforced(enforced == null ? null : new ArrayList(enforced));
    }

    public AppCheckProvider withEnforced(List<String> enforced) {
        // Delegate to the List constructor so normalization (blank-strip + dedupe) runs here.
        return new AppCheckProvider(providerId, providerType, platform, config, active, enforced);
    }
}
