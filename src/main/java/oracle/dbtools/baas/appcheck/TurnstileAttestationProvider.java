/*
 * Verifies a Turnstile token by posting it with the configured secret to the siteverify endpoint,
 * then maps the JSON reply to an allow or block AttestationResult. verify checks activity and
 * configuration and reads the optional ipAddress and idempotencyKey from deviceInfo. It then calls
 * verifyWithCloudflare and applies the success flag and the hostname check in that order. Metadata
 * always holds hostname, and adds cdata and the error-codes array as JSON text when they are
 * present.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

public class TurnstileAttestationProvider extends AttestationProvider {
    private static final String SITEVERIFY_URL = "https://challenges.cloudflare.com/turnstile/v0/siteverify";
    private final BAASHttpClients httpClients;

    public TurnstileAttestationProvider(AppCheckProvider providerConfig, Log log) {
        this(providerConfig, log, BAASHttpClients.defaults());
    }

    public TurnstileAttestationProvider(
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

        // Guarantees a non-blank secretKey before it is read below, so no null check follows.
        validateConfiguration();

        String secretKey = getConfigString("secretKey");

        String idempotencyKey = deviceInfo == null ? null : deviceInfo.getString("idempotencyKey", null);
        String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

        // No catch here: transport errors and the plain Exception thrown for a non-2xx status both
        // propagate to the caller.
        JsonObject verificationResponse = verifyWithCloudflare(secretKey, attestationToken, remoteIp, idempotencyKey);

        boolean success = verificationResponse.getBoolean("success", false);
        // An absent hostname or cdata becomes empty text, and empty cdata is left out of metadata.
        String hostname = verificationResponse.getString("hostname", "");
        String cdata = verificationResponse.getString("cdata", "");

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("hostname", hostname);
        if (cdata != null && !cdata.isBlank()) {
            metadata.put("cdata", cdata);
        }
        if (verificationResponse.containsKey("error-codes")) {
            // Stored as the serialized JSON text of the array, so two codes become one string such
            // as ["a","b"].
            metadata.put("errorCodes", verificationResponse.get("error-codes").toString());
        }

        if (!success) {
            return AttestationResult.block("Turnstile verification failed", metadata);
        }

        // Null means the hostname is accepted; any other result is returned as the final block.
        AttestationResult hostnameResult = verifyAllowedHostname(hostname, metadata);
        if (hostnameResult != null) {
            return hostnameResult;
        }

        // Reports a fixed score of 1.0 on every pass; the caller's action is recorded as given and
        // is not compared with the reply.
        return AttestationResult.allow(1.0, action, metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.TURNSTILE;
    }

    @Override
    public void validateConfiguration() throws Exception {
        if (getPlatform() != AppCheckProvider.Platform.WEB) {
            throw new Exception("Turnstile is only supported for web platform");
        }

        String secretKey = getConfigString("secretKey");
        if (secretKey == null || secretKey.trim().isEmpty()) {
            throw new Exception("Turnstile secretKey is required");
        }
    }

    private JsonObject verifyWithCloudflare(
            String secret,
            String token,
            String remoteIp,
            String idempotencyKey) throws Exception {

        // Uses the Charset overload of URLEncoder, which declares no UnsupportedEncodingException.
        String formData = "secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8) +
                         "&response=" + URLEncoder.encode(token, StandardCharsets.UTF_8);

        if (remoteIp != null && !remoteIp.trim().isEmpty()) {
            formData += "&remoteip=" + URLEncoder.encode(remoteIp, StandardCharsets.UTF_8);
        }

        // Kept as a builder so the idempotency header can be added conditionally before build().
        var b = httpClients.newRequestBuilder(URI.create(SITEVERIFY_URL))
                .POST(HttpRequest.BodyPublishers.ofString(formData))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("Accept", "application/json");

        // Sent only for a non-blank key; a blank or missing key sends no header.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            b.header("CF-Access-Idempotency-Key", idempotencyKey);
        }

        var response = httpClients.httpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());

        int statusCode = response.statusCode();
        // Statuses from 200 to 299 are parsed as a JSON object; any other status is logged with
        // its code and thrown as an Exception.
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
}
