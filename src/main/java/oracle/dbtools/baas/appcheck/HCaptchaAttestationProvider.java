/*
 * Checks an hCaptcha response token by posting it with the configured secret to the hCaptcha
 * verification service, then maps the JSON reply to an AttestationResult. verify blocks when the
 * provider is inactive, validates the configuration, reads an optional site key and client IP from
 * deviceInfo, and calls verifyWithHCaptcha. A reply without success blocks; otherwise the hostname
 * goes through the inherited verifyAllowedHostname before the request is allowed with a fixed
 * score of 1.0. The hostname and error codes from the reply travel as metadata in every result
 * built after the call.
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

/**
 * hCaptcha attestation provider.
 *
 * <p>This validator does NOT trust client-provided responses blindly. It verifies the token
 * using the server-side siteverify endpoint.</p>
 *
 * <p>Important: Do not log secrets (secretKey) or the attestation token.</p>
 */
public class HCaptchaAttestationProvider extends AttestationProvider {

  /**
   * Server-side verification endpoint; it receives a form-encoded POST.
   */
  private static final String SITEVERIFY_URL = "https://hcaptcha.com/siteverify";

  /**
   * Supplies request builders and the HTTP client; the two-argument constructor uses
   * BAASHttpClients.defaults().
   */
  private final BAASHttpClients httpClients;

  public HCaptchaAttestationProvider(AppCheckProvider providerConfig, Log log) {
    this(providerConfig, log, BAASHttpClients.defaults());
  }

  public HCaptchaAttestationProvider(AppCheckProvider providerConfig, Log log, BAASHttpClients httpClients) {
    super(providerConfig, log);
    this.httpClients = httpClients;
  }

  @Override
  public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
    // Inactive provider: block the request.
    if (!isActive()) {
      return AttestationResult.block("Provider is disabled");
    }

    // Configuration errors throw rather than block, so an active but misconfigured provider
    // surfaces to the caller as an exception.
    validateConfiguration();

    String secretKey = getConfigString("secretKey");
    // deviceInfo is optional, and getString with a default yields null for a missing or non-string
    // key.
    String siteKey = deviceInfo == null ? null : deviceInfo.getString("siteKey", null);
    String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

    JsonObject verificationResponse = verifyWithHCaptcha(secretKey, siteKey, attestationToken, remoteIp);

    // A reply that lacks success, or holds a non-boolean value there, counts as failure.
    boolean success = verificationResponse.getBoolean("success", false);

    Map<String, Object> metadata = new HashMap<>();
    if (verificationResponse.containsKey("hostname")) {
      metadata.put("hostname", verificationResponse.getString("hostname", ""));
    }
    if (verificationResponse.containsKey("error-codes")) {
      // error-codes is stored as its JSON text, so an array becomes a single string such as ["x"].
      metadata.put("errorCodes", verificationResponse.get("error-codes").toString());
    }

    if (!success) {
      return AttestationResult.block("hCaptcha verification failed", metadata);
    }

    AttestationResult hostnameResult = verifyAllowedHostname(verificationResponse.getString("hostname", null), metadata);
    // A non-null result from verifyAllowedHostname is returned as is; null lets verification
    // continue to the allow step.
    if (hostnameResult != null) return hostnameResult;

    // hCaptcha is boolean-success; represent as score=1.0 for AttestationResult contract.
    return AttestationResult.allow(1.0, action, metadata);
  }

  @Override
  public AppCheckProvider.ProviderType getProviderType() {
    return AppCheckProvider.ProviderType.HCAPTCHA;
  }

  @Override
  public void validateConfiguration() throws Exception {
    // Only the WEB platform is accepted, and the secret key check follows.
    if (getPlatform() != AppCheckProvider.Platform.WEB) {
      throw new Exception("hCaptcha is only supported for web platform");
    }

    String secretKey = getConfigString("secretKey");
    // A whitespace-only secret counts as missing.
    if (secretKey == null || secretKey.trim().isEmpty()) {
      throw new Exception("hCaptcha secretKey is required");
    }
  }

  /**
   * Builds the form body with each value URL-encoded in UTF-8; sitekey and remoteip are appended
   * only when non-blank.
   */
  private JsonObject verifyWithHCaptcha(String secret, String siteKey, String token, String remoteIp) throws Exception {
    String formData = "secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8)
      + "&response=" + URLEncoder.encode(token, StandardCharsets.UTF_8);

    if (siteKey != null && !siteKey.trim().isEmpty()) {
      formData += "&sitekey=" + URLEncoder.encode(siteKey, StandardCharsets.UTF_8);
    }

    if (remoteIp != null && !remoteIp.trim().isEmpty()) {
      formData += "&remoteip=" + URLEncoder.encode(remoteIp, StandardCharsets.UTF_8);
    }

    HttpRequest request = httpClients.newRequestBuilder(URI.create(SITEVERIFY_URL))
      .POST(HttpRequest.BodyPublishers.ofString(formData))
      .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
      .header("Accept", "application/json")
      .build();

    HttpResponse<String> response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofString());

    int statusCode = response.statusCode();
    // Any non-2xx status logs only the status code and throws a generic exception without reading
    // the body.
    if (statusCode < 200 || statusCode > 299) {
      log.warning(AppCheckMessages.logMessage(
        AppCheckMessages.Operation.PROVIDER_HTTP_VERIFY,
        AppCheckMessages.Reason.PROVIDER_HTTP_STATUS,
        statusCode));
      throw new Exception("Verification service unavailable");
    }

    // A 2xx body that is not a JSON object makes readObject throw, and that exception propagates
    // out of verify.
    return Json.createReader(new StringReader(response.body())).readObject();
  }
}
