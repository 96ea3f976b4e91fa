/*
 * Finishes a social or SAML sign-in. doPost reads a small JSON body holding a code, which is the
 * session key, and a PKCE code_verifier. It looks up that code's stored session record and removes
 * it, then checks that the verifier's SHA-256 challenge matches the stored code_challenge. From
 * the record's fields it builds a BAASAuthProvider for either a SAML assertion or an
 * authorization-code exchange, and fetches the user's profile. The reply is the provider's
 * id_token when linkProvider is 1; otherwise it is the result of registering the user through
 * BAASSocialFlowDriver.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/redirectResult"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({
    BAASApiKeyVerifier.class,
    BAASAppCheckVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASRedirectResultServlet extends BAASOperationServlet {

  private final BAASAuthCredentialsMap baasAuthCredentialsMap;
  private final BAASSocialFlowDriver socialDriver;

  private final BAASHttpClients httpClients;
  // Bodies over 4 KiB are refused with 413 before any parsing.
  private static final int MAX_REDIRECT_RESULT_BODY_BYTES = 4 * 1024;

  @Inject
  public BAASRedirectResultServlet(Log log, Connection conn, CryptoAgent cryptoAgent, PathTemplates pathTemplates, BAASAuthCredentialsMap baasAuthCredentialsMap, BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    // The driver is built without HTTP clients here; those are passed to AuthProviderBuilder
    // instead.
    this.socialDriver = new BAASSocialFlowDriver(conn, cryptoAgent, log);
    this.httpClients = httpClients;
    log.fine("BAASRedirectResultServlet constructor initialized");
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    JsonObject jsonObject;
    try {
      jsonObject = BAAS.Request.safeReadBody(req, MAX_REDIRECT_RESULT_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(res, HttpURLConnection.HTTP_ENTITY_TOO_LARGE, e.getMessage());
      return;
    }

    // Both "code_verifier" and "code" must be present, otherwise the request gets 400.
    if (!BAAS.Request.checkBody(jsonObject, "code_verifier", "code")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Incorrect body received");
      return;
    }

    final String codeVerifier = jsonObject.getString("code_verifier");
    final String sessionId = jsonObject.getString("code");

    // The lookup takes the project id together with the code. A missing or empty record answers
    // 404.
    final String sessionParamsString = baasAuthCredentialsMap.get(sessionId, project.getProjectId());
    if (sessionParamsString == null || sessionParamsString.isEmpty()) {
      log.fine("Unknown code encountered. No session exists for this code.");
      BAAS.Response.onError(res, HttpURLConnection.HTTP_NOT_FOUND, "Unknown code encountered");
      return;
    }

    final JsonObject sessionParams = Json.createReader(new StringReader(sessionParamsString)).readObject();
    // The record is removed straight after it is parsed and before the verifier is checked, so a
    // wrong verifier still uses up the code.
    log.fine("Valid session_id is received. Session params exists for this session_id.");

    // delete sessionParams from the map
    baasAuthCredentialsMap.remove(sessionId);
    log.fine("Session params successfully removed.");

    // generate code_challenge from code_verifier
    String generatedCodeChallenge;
    try {
      // Failures here are thrown as ServiceUnavailableException rather than written as an error
      // response.
      generatedCodeChallenge = generateCodeChallenge(codeVerifier);
    } catch (Exception e) {
      log.warning(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.GENERATE_CODE_CHALLENGE, OnPremAuthMessages.Reason.BACKEND_FAILURE));
      throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
    }

    // The computed challenge is always 43 characters, from 32 digest bytes without padding. A
    // session stored with an empty code_challenge therefore never matches and always gets 403.
    if (!generatedCodeChallenge.equals(sessionParams.getString("code_challenge"))) {
      log.fine("Invalid codeVerifier received.");
      BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN, "Invalid codeVerifier received");
      return;
    }

    log.fine("Valid code verifier is received");

    final String method = sessionParams.getString("method");
    final int linkProvider = sessionParams.getInt("linkProvider");
    String redirectUri = sessionParams.getString("redirecturi");
    // JsonObject.getString throws NullPointerException for an absent key. The record must
    // therefore carry "auth_param", and for SAML methods also "audience" and "destination".
    String authorizationParam = sessionParams.getString("auth_param");

    BAASSecretHandler clientCredentials;
    try {
      clientCredentials = socialDriver.getCredentials(method);
    } catch (BAASSecretHandlerProvider.GetException e) {
      BAAS.Response.onError(res, e.getCode(), "Credentials unavailable");
      return;
    }

    // Passes the expected state and nonce, plus the SAML request id, audience and destination, to
    // the provider so that it can check the response against them.
    final HashMap<String, String> stateNonceMap = new HashMap<>();
    //state nonce tuple is used for validations
    stateNonceMap.put("state", sessionParams.getString("state"));
    stateNonceMap.put("nonce", sessionParams.getString("nonce"));
    //saml params
    if (method.startsWith("saml_")) {
      stateNonceMap.put("samlRequestId", sessionParams.getString("requestId"));
      stateNonceMap.put("audience", sessionParams.getString("audience"));
      stateNonceMap.put("destination", sessionParams.getString("destination"));
    }

    // The "saml_" prefix picks the protocol. authorizationParam is passed as the SAML response in
    // that case and as the authorization code otherwise.
    final BAASAuthProvider authProvider = method.startsWith("saml_") ?
        new AuthProviderBuilder(method, BAASAuthProvider.Protocol.SAML_ASSERTION, log, httpClients)
            .setSAMLResponse(authorizationParam)
            .setRedirectUri(redirectUri)
            .setCredential(clientCredentials)
            .setSessionMap(stateNonceMap)
            .build() :
        new AuthProviderBuilder(method, BAASAuthProvider.Protocol.AUTH_CODE_FLOW, log, httpClients)
            .setAuthCode(authorizationParam)
            .setRedirectUri(redirectUri)
            .setCredential(clientCredentials)
            .setSessionMap(stateNonceMap)
            .build();

    try {
      final JsonObject profile = authProvider.getUserDetails();

      final JsonObject payload;
      // A link request (linkProvider 1) returns only the provider's token and skips user
      // registration; any other value registers the user from the profile.
      if (linkProvider == 1) {
        payload = Json.createObjectBuilder()
            .add("id_token", authProvider.getToken()).build();
      } else {
        payload = socialDriver.registerUser(project.getProjectId(), profile);
      }
      BAAS.Response.onSuccess(res, payload);
    } catch (AuthProtocolException e) {
      BAAS.Response.onError(res, e.statusCode, e.clientMessage());
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(res, e.statusCode, e.clientMessage());
    }
  }

  // Computes the PKCE S256 challenge: the verifier's ASCII bytes are hashed with SHA-256 and the
  // digest is base64url-encoded without padding.
  private static String generateCodeChallenge(final String codeVerifier) throws Exception {
    byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(bytes, 0, bytes.length);
    byte[] digest = md.digest();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
  }
}
