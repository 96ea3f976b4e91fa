/*
 * Verifies a reCAPTCHA v3 token by posting it with the configured secret to the siteverify
 * endpoint, then turns the JSON reply into an allow or block AttestationResult. verify first
 * checks that the provider is active and configured and calls verifyWithGoogle. It then applies
 * the success, action, hostname and score checks in that order and returns the first block it
 * reaches. Reply fields are copied into metadata, so every block after the reply carries hostname,
 * action and score. The HTTP client comes from an injected BAASHttpClients, and the shorter
 * constructor uses the default set.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

public class ReCaptchaV3AttestationProvider extends AttestationProvider {
    private static final String SITEVERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";
    /**
     * Supplies both the request builder and the client that sends the request; the two-argument
     * constructor fills it with BAASHttpClients.defaults().
     */
    private final BAASHttpClients httpClients;

    public ReCaptchaV3AttestationProvider(AppCheckProvider providerConfig, Log log) {
        this(providerConfig, log, BAASHttpClients.defaults());
    }

    public ReCaptchaV3AttestationProvider(
            AppCheckProvider providerConfig,
            Log log,
            BAASHttpClients httpClients) {
        super(providerConfig, log);
        this.httpClients = httpClients;
    }

    @Override
    public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
        if (!isActive()) {
            return AttestationResult.block("Provider is disabled");
        }

        // Throws rather than returning a block when the platform is not WEB or the secret is
        // missing or blank.
        validateConfiguration();

        String secretKey = getConfigString("secretKey");
        if (secretKey == null) {
            return AttestationResult.block("Secret key not configured");
        }

        // Forwarded as remoteip only when present and non-blank; a null deviceInfo simply omits
        // it.
        String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

        JsonObject verificationResponse;
        try {
            verificationResponse = verifyWithGoogle(secretKey, attestationToken, remoteIp);
        } catch (IOException e) {
            log.warning(AppCheckMessages.logMessage(
                    AppCheckMessages.Operation.PROVIDER_HTTP_VERIFY,
                    AppCheckMessages.Reason.PROVIDER_HTTP_UNAVAILABLE));
            return AttestationResult.block("Verification service unavailable");
        }

        boolean success = verificationResponse.getBoolean("success", false);
        // Missing fields default to empty text and a score of 0.0, so a reply without a score
        // fails the default threshold.
        String vAction = verificationResponse.containsKey("action") ? verificationResponse.getString("action") : "";
        String vHostname = verificationResponse.containsKey("hostname") ? verificationResponse.getString("hostname") : "";
        double score = verificationResponse.containsKey("score") ? verificationResponse.getJsonNumber("score").doubleValue() : 0.0;

        double threshold = getConfigDouble("scoreThreshold", 0.5);

        // Exact, case-sensitive comparison: a null action always mismatches, and a reply without
        // an action matches only an empty caller action.
        boolean actionMatches = action != null && action.equals(vAction);

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("hostname", vHostname);
        metadata.put("verifiedAction", vAction);
        metadata.put("score", score);

        if (!success) {
            return AttestationResult.block("reCAPTCHA verification failed", metadata);
        }

        if (!actionMatches) {
            return AttestationResult.block("reCAPTCHA action mismatch", metadata);
        }

        // A non-null result is a block to return as is; null means the hostname is accepted and
        // the checks continue.
        AttestationResult hostnameResult = verifyAllowedHostname(vHostname, metadata);
        if (hostnameResult != null) {
            return hostnameResult;
        }

        // Inclusive test: with the default threshold of 0.5, scores of 0.5 and 0.7 allow while 0.3
        // blocks.
        if (score >= threshold) {
            return AttestationResult.allow(score, action, metadata);
        }

        return AttestationResult.block("reCAPTCHA score too low", metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.RECAPTCHA_V3;
    }

    @Override
    public void validateConfiguration() throws Exception {
        if (getPlatform() != AppCheckProvider.Platform.WEB) {
            throw new Exception("reCAPTCHA is only supported for web platform");
        }

        String secretKey = getConfigString("secretKey");
        if (secretKey == null || secretKey.trim().isEmpty()) {
            throw new Exception("reCAPTCHA secretKey is required");
        }
    }

    private JsonObject verifyWithGoogle(String secret, String token, String remoteIp) throws IOException, Exception {
        // Secret and token are form-encoded so characters such as & or = cannot split the fields.
        String formData = "secret=" + URLEncoder.encode(secret, "UTF-8") +
                         "&response=" + URLEncoder.encode(token, "UTF-8");

        if (remoteIp != null && !remoteIp.trim().isEmpty()) {
            formData += "&remoteip=" + URLEncoder.encode(remoteIp, "UTF-8");
        }

        var request = httpClients.newRequestBuilder(URI.create(SITEVERIFY_URL))
                .POST(HttpRequest.BodyPublishers.ofString(formData))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("Accept", "application/json")
                .build();

        var response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofString());
        
        int statusCode = response.statusCode();
        // Any status from 200 to 299 is parsed as a JSON object; any other status is logged with
        // its code and thrown.
        if (statusCode >= 200 && statusCode <= 299) {
            return Json.createReader(new StringReader(response.body())).readObject();
        } else {
            log.warning(AppCheckMessages.logMessage(
                    AppCheckMessages.Operation.PROVIDER_HTTP_VERIFY,
                    AppCheckMessages.Reason.PROVIDER_HTTP_STATUS,
                    statusCode));
            throw new Exception("Verification service unavailable");
        }
    }

    /**
     * Returns the default when the config is absent, lacks the key or holds null. It also returns
     * the default for a non-number such as the string "0.7", because the failed conversion is
     * caught.
     */
    private double getConfigDouble(String key, double defaultValue) {
        try {
            JsonObject cfg = providerConfig.getConfig();
            if (cfg == null || !cfg.containsKey(key) || cfg.isNull(key)) {
                return defaultValue;
            }
            return cfg.getJsonNumber(key).doubleValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
