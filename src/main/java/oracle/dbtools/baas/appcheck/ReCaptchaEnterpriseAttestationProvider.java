/*
 * Checks a reCAPTCHA Enterprise token by creating an assessment through the service's REST API
 * with the configured project and API key, then applies local rules to the returned
 * tokenProperties and riskAnalysis. verify blocks inactive providers, validates the configuration,
 * builds the request event from the token, the expected action and optional deviceInfo fields, and
 * calls createAssessment. Decisions run in a fixed order: invalid token, action mismatch,
 * hostname, then score against the configured threshold, each blocking with its own message.
 * Metadata gathered from the assessment is attached to every result built after the call.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * reCAPTCHA Enterprise attestation provider.
 *
 * <p>Behavior:
 * - Verify token validity (tokenProperties.valid)
 * - Optionally enforce expected action
 * - Optionally enforce allowed hostnames
 * - Apply provider scoreThreshold (defaults to 0.5 if missing)</p>
 *
 * <p>Important: Do not log secrets (apiKey) or the attestation token.</p>
 */
public class ReCaptchaEnterpriseAttestationProvider extends AttestationProvider {

  /**
   * Supplies request builders and the HTTP client; the two-argument constructor uses
   * BAASHttpClients.defaults().
   */
  private final BAASHttpClients httpClients;

  public ReCaptchaEnterpriseAttestationProvider(AppCheckProvider providerConfig, Log log) {
    this(providerConfig, log, BAASHttpClients.defaults());
  }

  public ReCaptchaEnterpriseAttestationProvider(AppCheckProvider providerConfig, Log log, BAASHttpClients httpClients) {
    super(providerConfig, log);
    this.httpClients = httpClients;
  }

  @Override
  public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
    // Inactive provider: block the request.
    if (!isActive()) {
      return AttestationResult.block("Provider is disabled");
    }

    // A missing projectId or apiKey, or a non-WEB platform, throws here instead of producing a
    // block result.
    validateConfiguration();

    String projectId = getConfigString("projectId");
    String apiKey = getConfigString("apiKey");

    String siteKey = deviceInfo == null ? null : deviceInfo.getString("siteKey", null);
    String userAgent = deviceInfo == null ? null : deviceInfo.getString("userAgent", null);
    String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

    JsonObject assessment = createAssessment(projectId, apiKey, siteKey, attestationToken, action, userAgent, remoteIp);

    // Either section may be absent, and each read below falls back to a default when its section
    // is null, so a reply without tokenProperties is treated as invalid.
    JsonObject tokenProps = assessment.getJsonObject("tokenProperties");
    JsonObject riskAnalysis = assessment.getJsonObject("riskAnalysis");

    boolean valid = tokenProps != null && tokenProps.getBoolean("valid", false);
    String invalidReason = tokenProps != null ? tokenProps.getString("invalidReason", "") : "";
    String vAction = tokenProps != null ? tokenProps.getString("action", "") : "";
    String vHostname = tokenProps != null ? tokenProps.getString("hostname", "") : "";

    // The score defaults to 0.0 when riskAnalysis or its score member is missing.
    double score = (riskAnalysis != null && riskAnalysis.containsKey("score"))
      ? riskAnalysis.getJsonNumber("score").doubleValue()
      : 0.0;

    Map<String, Object> metadata = new HashMap<>();
    metadata.put("valid", valid);
    metadata.put("verifiedAction", vAction);
    metadata.put("hostname", vHostname);
    metadata.put("score", score);
    if (invalidReason != null && !invalidReason.isBlank()) {
      metadata.put("invalidReason", invalidReason);
    }
    if (riskAnalysis != null && riskAnalysis.containsKey("reasons")) {
      // The reasons array is stored as its JSON text rather than as a list.
      metadata.put("riskReasons", riskAnalysis.get("reasons").toString());
    }

    if (!valid) {
      return AttestationResult.block("reCAPTCHA Enterprise token invalid", metadata);
    }

    // A null expected action skips this check; otherwise it must equal the verified action
    // exactly, so login against LOGIN blocks.
    if (action != null && !action.equals(vAction)) {
      return AttestationResult.block("reCAPTCHA Enterprise action mismatch", metadata);
    }

    // A non-null result from the inherited hostname check is returned as is; null lets the score
    // check run.
    AttestationResult hostnameResult = verifyAllowedHostname(vHostname, metadata);
    if (hostnameResult != null) return hostnameResult;

    // A missing, null or non-numeric scoreThreshold falls back to 0.5. A score equal to the
    // threshold is allowed: 0.5 against 0.5 allows, while 0.4 blocks.
    double threshold = getConfigDouble("scoreThreshold", 0.5);
    if (score >= threshold) {
      return AttestationResult.allow(score, action, metadata);
    }

    return AttestationResult.block("reCAPTCHA Enterprise score too low", metadata);
  }

  @Override
  public AppCheckProvider.ProviderType getProviderType() {
    return AppCheckProvider.ProviderType.RECAPTCHA_ENTERPRISE;
  }

  @Override
  public void validateConfiguration() throws Exception {
    // Only the WEB platform is accepted; the project and key checks follow.
    if (getPlatform() != AppCheckProvider.Platform.WEB) {
      throw new Exception("reCAPTCHA Enterprise is only supported for web platform");
    }

    String projectId = getConfigString("projectId");
    String apiKey = getConfigString("apiKey");

    // Whitespace-only values count as missing for both settings.
    if (projectId == null || projectId.trim().isEmpty()) {
      throw new Exception("reCAPTCHA Enterprise projectId is required");
    }

    if (apiKey == null || apiKey.trim().isEmpty()) {
      throw new Exception("reCAPTCHA Enterprise apiKey is required");
    }
  }

  private JsonObject createAssessment(String projectId,
                                      String apiKey,
                                      String siteKey,
                                      String token,
                                      String expectedAction,
                                      String userAgent,
                                      String remoteIp) throws Exception {
    // The API key travels as the key query parameter of the assessments URL for the configured
    // project.
    String url = "https://recaptchaenterprise.googleapis.com/v1/projects/" + projectId
      + "/assessments?key=" + apiKey;

    JsonObjectBuilder event = Json.createObjectBuilder()
      .add("token", token);

    if (siteKey != null && !siteKey.isBlank()) {
      event.add("siteKey", siteKey);
    }

    // expectedAction is sent whenever it is non-null, even when empty, while the other optional
    // fields are sent only when non-blank.
    if (expectedAction != null) {
      event.add("expectedAction", expectedAction);
    }

    if (userAgent != null && !userAgent.isBlank()) {
      event.add("userAgent", userAgent);
    }

    if (remoteIp != null && !remoteIp.isBlank()) {
      event.add("userIpAddress", remoteIp);
    }

    JsonObject requestBody = Json.createObjectBuilder()
      .add("event", event)
      .build();

    HttpRequest request = httpClients.newRequestBuilder(URI.create(url))
      .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8))
      .header("Content-Type", "application/json")
      .header("Accept", "application/json")
      .build();

    HttpResponse<String> response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofString());

    int status = response.statusCode();
    // Any non-2xx status logs only the status code and throws a generic exception without reading
    // the body.
    if (status < 200 || status > 299) {
      log.warning(AppCheckMessages.logMessage(
        AppCheckMessages.Operation.PROVIDER_HTTP_VERIFY,
        AppCheckMessages.Reason.PROVIDER_HTTP_STATUS,
        status));
      throw new Exception("Verification service unavailable");
    }

    // A 2xx body that is not a JSON object makes readObject throw, and that exception propagates
    // out of verify.
    return Json.createReader(new StringReader(response.body())).readObject();
  }

  /**
   * Reads a numeric setting from providerConfig and returns the default when the config or key is
   * absent or null, or when reading the value throws, for example because it is not a number.
   */
  private double getConfigDouble(String key, double defaultValue) {
    try {
      JsonObject cfg = providerConfig.getConfig();
      if (cfg == null || !cfg.containsKey(key) || cfg.isNull(key)) return defaultValue;
      return cfg.getJsonNumber(key).doubleValue();
    } catch (Exception e) {
      return defaultValue;
    }
  }
}
