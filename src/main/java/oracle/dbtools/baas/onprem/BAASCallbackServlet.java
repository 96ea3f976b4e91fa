package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/* This servlet will be used as the redirect URI that will be provided by FUSA to social provider */
@Dispatches(value = {
        @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/callback")
})
@Provides(HttpServletBase.class)
@EnabledBy(value = {"feature.fusabase"})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASCallbackServlet extends BAASOperationServlet {
  // Upper bound on the SAMLResponse form field, in chars: 256 * 1024 = 262144, checked after the
  // field is read.
  private static final int MAX_SAML_RESPONSE_CHARS = 256 * 1024;
  // Upper bound on the declared Content-Length of a SAML POST, in bytes, checked before any
  // parameter is read.
  private static final int MAX_SAML_CALLBACK_BODY_BYTES = 256 * 1024;

  private final BAASAuthCredentialsMap baasAuthCredentialsMap;
  private final BAASSocialFlowDriver socialDriver;
  private final BAASHttpClients httpClients;

  private static final long serialVersionUID = -7147812646598104520L;

  @Inject
  BAASCallbackServlet(Log log, Connection conn,
                      PathTemplates pathTemplates,
                      CryptoAgent cryptoAgent,
                      BAASAuthCredentialsMap baasAuthCredentialsMap,
                      BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    // Each servlet builds its own flow driver over the injected connection and crypto agent.
    this.socialDriver = new BAASSocialFlowDriver(conn, cryptoAgent, log);
    this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    this.httpClients = httpClients;
    log.fine("BAASCallbackServlet constructor initialized");
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
    log.fine("BAASCallbackServlet doGet");
    // Either parameter may be null; a null "state" simply finds no stored session.
    String authorizationCode = req.getParameter("code");
    String sessionId = req.getParameter("state");

    // The session is keyed by the "state" value and scoped to this project, so a state from
    // another project or an expired entry yields null.
    JsonObject sessionParams = retrieveSessionParams(sessionId);
    if (sessionParams == null) {
      log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
      BAAS.Response.onError(resp, 403, "Invalid state or sessionId received");
      return;
    }

    // A non-blank code_challenge marks the SPA or mobile flow, which stores the code and redirects
    // instead of exchanging it here.
    if (isRedirectBasedFlow(sessionParams)) {
      /* SPA based flow. The code received can be consumed from /user/loginplugin. */
      if (authorizationCode == null) {
        BAAS.Response.onError(resp, 400, "Missing authorization code");
        return;
      }
      String redirectURI = sendRedirectBasedLoginResponse(sessionParams, authorizationCode);
      resp.sendRedirect(redirectURI);
      return;
    }
    // Only reached for sessions without a code_challenge, so a mobile device here has no deeplink
    // path to return through.
    if ("mobile".equals(sessionParams.getString("device", ""))) {
      // The popup callback path does not serve mobile clients.
      BAAS.Response.onError(resp, 400, "Invalid mobile social login flow");
      return;
    }
    sendPopupBasedLoginResponse(resp, sessionParams, authorizationCode);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
    // Reject oversize bodies before reading any fields.
    if (req.getContentLengthLong() > MAX_SAML_CALLBACK_BODY_BYTES) {
      BAAS.Response.onError(resp, 413, "Payload Too Large");
      return;
    }
    // SAML carries the session id in RelayState where the OAuth GET carries it in "state".
    String sessionId = req.getParameter("RelayState");
    log.fine("SAML callback received");

    JsonObject sessionParams = retrieveSessionParams(sessionId);

    if (sessionParams == null) {
      log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
      BAAS.Response.onError(resp, 403, "Invalid state or sessionId received");
      return;
    }
    log.fine("Valid session param found!");
    String samlResponse = req.getParameter("SAMLResponse");
    if (samlResponse == null || samlResponse.isEmpty()) {
      BAAS.Response.onError(resp, 400, "Missing SAMLResponse");
      return;
    }
    // Belt-and-braces: a body under the Content-Length limit could still
    // carry an oversized SAMLResponse parameter.
    if (samlResponse.length() > MAX_SAML_RESPONSE_CHARS) {
      BAAS.Response.onError(resp, 413, "Payload Too Large");
      return;
    }
    // Audience and destination are added to a copy for SAML validation; the stored session is left
    // as it was unless the redirect flow re-stores it.
    JsonObject mSessionParams = Json.createObjectBuilder(sessionParams)
            .add("audience", project.getProjectId())
            .add("destination", req.getRequestURI())
            .build();

    // Same flow split as in doGet, decided on the augmented copy.
    if (isRedirectBasedFlow(mSessionParams)) {
      /* SPA based flow. The code received can be consumed from /user/loginplugin.
      The returning SAMLResponse will not be parsed here because, it can be consumed when /user/loginplugin
       is called. */
      String redirectURI = sendRedirectBasedLoginResponse(mSessionParams, samlResponse);
      resp.sendRedirect(redirectURI);
      return;
    }
    if ("mobile".equals(mSessionParams.getString("device", ""))) {
      // The popup callback path does not serve mobile clients.
      BAAS.Response.onError(resp, 400, "Invalid mobile social login flow");
      return;
    }
    sendPopupBasedLoginResponse(resp, mSessionParams, samlResponse);
  }

  private JsonObject retrieveSessionParams(String sessionId) {
    /* If the flow is within the expiry time specified, get the session parameter value */
    String sessionParamString = baasAuthCredentialsMap.get(sessionId, project.getProjectId());
    // No stored entry means an unknown or expired session; callers turn null into 403.
    if (sessionParamString == null) return null;
    JsonReader sessionParamsReader = Json.createReader(new StringReader(sessionParamString));
    // The stored string must hold a JSON object, or readObject throws.
    return sessionParamsReader.readObject();
  }

  private String sendRedirectBasedLoginResponse(JsonObject sessionParams,
                                                String authorizationParam) {
    // This flow will be executed for SPA or Android application.
    // For SPA it will redirect to valid client redirect URL
    // For Android, it will redirect to mobile deeplink
    // It is up to /user/loginplugin to validate the replay session Id.
    log.fine("SPA or Android application based flow will execute");
    // getString without a default throws if device, state, appId or context_uri is missing from
    // the session.
    String device = sessionParams.getString("device");
    String sessionId = sessionParams.getString("state");
    String appId = sessionParams.getString("appId");
    String context_uri = sessionParams.getString("context_uri");

    JsonObject updatedSessionParams = updateJsonObject(sessionParams, "auth_param",
            authorizationParam);
    // Overwrites the session under the same state with the code or SAMLResponse added, so
    // /user/loginplugin can later redeem it by session id.
    baasAuthCredentialsMap.put(sessionId, String.valueOf(updatedSessionParams));

    //Taking <full-context_uri>?code for navigating to client side
    String redirectURI = device.equals("mobile") ? "baasmobile" + appId.toLowerCase() + "://nodata?resp=" :
            context_uri + (context_uri.contains("?") ? "&" : "?");
    redirectURI += "code=" + sessionId;
    return redirectURI;
  }

  private void sendPopupBasedLoginResponse(HttpServletResponse resp,
                                           JsonObject sessionParams,
                                           String authorizationParam) throws IOException {
    // This flow will be executed for HTML application. From /user/loginplugin servlet
    // we pass code param as auth_param here.

    String method = sessionParams.getString("method");
    String redirectUri = sessionParams.getString("redirecturi");
    // linkProvider 1 returns the provider token for account linking; any other value registers or
    // signs in the user.
    int linkProvider = sessionParams.getInt("linkProvider");
    BAASSecretHandler clientCredentials;
    try {
      clientCredentials = socialDriver.getCredentials(method);
    } catch (BAASSecretHandlerProvider.GetException e) {
      BAAS.Response.onError(resp, e.getCode(), "Credentials unavailable");
      return;
    }

    HashMap<String, String> stateNonceMap = new HashMap<>();
    stateNonceMap.put("sessionId", sessionParams.getString("state"));
    stateNonceMap.put("nonce", sessionParams.getString("nonce"));
    // requestId must exist in the session even for OAuth methods, since getString throws on a
    // missing key.
    stateNonceMap.put("samlRequestId", sessionParams.getString("requestId"));
    // Only SAML sessions carry audience and destination; they are added in doPost.
    if (method.startsWith("saml_")) {
      stateNonceMap.put("audience", sessionParams.getString("audience"));
      stateNonceMap.put("destination", sessionParams.getString("destination"));
    }
    // Methods stored with the "saml_" prefix use SAML assertion validation; all others use the
    // authorization code exchange.
    BAASAuthProvider authProvider = method.startsWith("saml_") ? //Any SAML configuration stored as saml_
            new AuthProviderBuilder(method, BAASAuthProvider.Protocol.SAML_ASSERTION, log, httpClients)
                    .setSAMLResponse(authorizationParam)
                    .setRedirectUri(redirectUri)
                    .setCredential(clientCredentials)
                    .setSessionMap(stateNonceMap)
                    .build(): //If Auth Code Flow protocol needs to be used.
            new AuthProviderBuilder(method, BAASAuthProvider.Protocol.AUTH_CODE_FLOW, log, httpClients)
                    .setAuthCode(authorizationParam)
                    .setRedirectUri(redirectUri)
                    .setCredential(clientCredentials)
                    .setSessionMap(stateNonceMap)
                    .build();

    JsonObject jsonObject;
    try {
      JsonObject profile = authProvider.getUserDetails();
      if (linkProvider == 1) {
        jsonObject = Json.createObjectBuilder()
                .add("id_token", authProvider.getToken())
                .build();
      } else {
        jsonObject = socialDriver.registerUser(project.getProjectId(), profile);
      }
    } catch (AuthProtocolException e) {
      BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
      return;
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
      return;
    }
    // The session is removed only after a successful exchange, so a failed attempt leaves the
    // state reusable until it expires.
    baasAuthCredentialsMap.remove(sessionParams.getString("state"));
    // Respond with a JS that will execute window.opener.postMessage with po-up complete message

    resp.setContentType("text/html;charset=UTF-8");
    // Build the payload with jakarta.json so any field containing
    // quotes / HTML / JS-breaking sequences (e.g. `"` `'`
    // `</script>` `<!--`) cannot break out of the literal and execute in
    // the popup's opener window.
    String payload = toScriptStringLiteral(jsonObject.toString());
    // postMessage targets only the origin of the stored context_uri, not "*", so other openers
    // cannot receive the token.
    String targetOrigin = toScriptStringLiteral(
            ContextUriOriginVerifier.normalizeOrigin(sessionParams.getString("context_uri")));
    String popUpScript = "window.opener.postMessage(" + payload + ", " + targetOrigin + ");";
    PrintWriter out = resp.getWriter();
    out.println("<html>");
    out.println("<head><title>Response</title></head>");
    out.println("<body>");
    out.println("<script>");
    out.println(popUpScript);
    out.println("</script>");
    out.println("</body>");
    out.println("</html>");
    // Closing the writer commits the response; nothing may be written after this.
    out.close();
  }

  // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
  // last key.
  private JsonObject updateJsonObject(JsonObject sessionParams, String... keyValuesPair) {
    JsonObjectBuilder builder = Json.createObjectBuilder(sessionParams);
    for (int i = 0; i < keyValuesPair.length; i+= 2) {
      String key = keyValuesPair[i];
      String value = keyValuesPair[i + 1];
      builder.add(key, value);
    }
    return builder.build();
  }

  private boolean isRedirectBasedFlow(JsonObject sessionParams) {
    // A missing key counts as blank, so sessions without PKCE take the popup path.
    return !sessionParams.getString("code_challenge", "").isBlank();
  }

  /**
   * Return an HTML-/JS-escaped JS string-literal representation of
   * {@code value}. Strategy:
   *
   * <ol>
   *   <li>Defer to {@code JsonValue.toString()} for the JSON-string
   *       quoting (handles {@code "}, {@code \}, all C0 control chars,
   *       and surrogate-pair preservation).
   *   <li>Then HTML/JS-escape the small set of characters that JSON
   *       serialization leaves raw but that are dangerous inside an
   *       inline {@code <script>} context: {@code <}, {@code >},
   *       {@code &}, U+2028, and U+2029. Without the &lt;/&gt;
   *       escaping, an attacker payload like {@code </script><script>}
   *       would close and reopen the surrounding HTML script tag.
   * </ol>
   *
   * <p>The output always includes the surrounding quotes. Callers should embed
   * the result directly without their own quote-wrapping.
   */
  private static String toScriptStringLiteral(String value) {
    // JsonValue.toString() does all the JSON-string escaping and returns a
    // properly-quoted literal. We then HTML-escape a handful of
    // characters that are dangerous specifically because the literal
    // is being embedded in an inline HTML <script> block.
    return Json.createValue(value).toString()
            .replace("<", "\\u003C")
            .replace(">", "\\u003E")
            .replace("&", "\\u0026")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
  }
}
