/*
 * Starts a social or SAML sign-in for one project. doGet reads the caller's parameters and asks
 * BAASSocialFlowDriver whether the requested provider is active. It then fetches that provider's
 * client credentials and stores a JSON session record in BAASAuthCredentialsMap, keyed by a fresh
 * random state value. That state, plus a nonce or SAML request id where the method needs one, goes
 * back to the driver. For SAML methods the driver returns an HTML form that is written to the
 * response; for other methods it returns an authorization URL that the browser is redirected to.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/socialidp"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, ContextUriOriginVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASIDPServlet extends BAASOperationServlet {

  // Supplies the random long behind the SAML request id; it is taken from the crypto agent once,
  // in the constructor.
  private final SecureEntropy secureEntropy;
  // Built once per servlet and used for three steps: the activation check, the credential lookup
  // and building the redirect or SAML form.
  private final BAASSocialFlowDriver socialDriver;
  // Holds the JSON session record keyed by the state value, so that a later request carrying that
  // value can recover the flow's parameters.
  private final BAASAuthCredentialsMap baasAuthCredentialsMap;

  private static final long serialVersionUID = -7147812646598104521L;
  // Joined with the project id and CALLBACK_SUFFIX to form the redirect URI sent to the provider.
  private static final String _AUTH_PREFIX = "baas-services/idm/onprem/";

  private static final String CALLBACK_SUFFIX = "/callback";

  @Inject
  public BAASIDPServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASAuthCredentialsMap baasAuthCredentialsMap, BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.secureEntropy = crypto.getEntropyInstance();
    this.socialDriver = new BAASSocialFlowDriver(conn, crypto, log, httpClients);
    this.baasAuthCredentialsMap = baasAuthCredentialsMap;
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    //STEP 1 : Receive request with required params
    String authMethod = req.getParameter("method");
    // Integer.parseInt throws NumberFormatException when "link" is absent or not numeric, and
    // nothing here catches it.
    int linkProvider = Integer.parseInt(req.getParameter("link"));
    String appId = req.getParameter("apiKey");
    String device = req.getParameter("device");
    String codeChallenge = req.getParameter("code_challenge");
    String codeChallengeMethod = req.getParameter("code_challenge_method");
    String context_uri = req.getParameter("context_uri");
    // Mobile clients get an empty context_uri stored, whatever value they sent.
    if ("mobile".equals(device)) {
      context_uri = "";
    }

    // A 32-character hex string with the dashes removed. It serves both as the protocol state and
    // as the key of the stored session record.
    String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
    // The leading underscore keeps the id from starting with a digit. For example, a random long
    // of 35 gives "_z" in base 36.
    String requestId = "_" + Long.toString(Math.abs(secureEntropy.secureRandom().nextLong()), 36);
    String nonce = UUID.randomUUID().toString().replaceAll("-", "");

    String projectId = project.getProjectId();

    // check if idp is active
    try {
      // Returns 403 for an inactive provider before any session is stored or any credentials are
      // read.
      final boolean active = socialDriver.isActive(projectId, authMethod);
      if (!active) {
        BAAS.Response.onError(res, 403, "Forbidden IdProvider");
        return;
      }
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(res, e.statusCode, e.clientMessage());
      return;
    }

    BAASSecretHandler clientCredentials;
    try {
      // Credential failures answer with the handler's own status code.
      clientCredentials = socialDriver.getCredentials(authMethod);
    } catch (BAASSecretHandlerProvider.GetException e) {
      BAAS.Response.onError(res, e.getCode(), "Credentials unavailable");
      return;
    }

    String requestURL = req.getRequestURL().toString();
    // The base URL is the request URL cut at the first "baas-services". A request to
    // X/_/baas-services/idm/onprem/p1/socialidp gives X/_/, so the redirect URI becomes
    // X/_/baas-services/idm/onprem/p1/callback.
    int index = requestURL.indexOf("baas-services");

    if (index != -1) {

      requestURL = requestURL.substring(0, index);

      //Redirect uri is like BaseURL+baas-services/idm/onprem/projectid/callback
      String redirectUri = requestURL + _AUTH_PREFIX + projectId + CALLBACK_SUFFIX;

      //Create a session using sessionID
      final JsonObject sessionParams = Json.createObjectBuilder()
          .add("method", authMethod)
          .add("projectId", projectId)
          .add("device", device)
          .add("redirecturi", redirectUri)
          .add("appId", appId)
          .add("state", sessionId)
          .add("linkProvider", linkProvider)
          .add("context_uri", context_uri == null ? "" : context_uri)
          .add("code_challenge", codeChallenge == null ? "" : codeChallenge)
          .add("nonce", nonce)
          .add("requestId", requestId)
          .add("code_challenge_method", codeChallengeMethod == null ? "" : codeChallengeMethod)
          .build();

      // The record is stored before the redirect or form is sent. Method, device and appId were
      // added unchanged, and JsonObjectBuilder throws NullPointerException for a null String
      // value. The three optional values, by contrast, were turned into empty strings.
      baasAuthCredentialsMap.put(sessionId, sessionParams.toString());

      Map<String, String> m = new HashMap<>();
      m.put("state", sessionId);
      // The nonce is always stored in the session, but it is passed to the driver only for "oidc_"
      // methods and "google".
      if (authMethod.startsWith("oidc_") || "google".equals(authMethod)) {
        m.put("nonce", nonce);
      }

      if (authMethod.startsWith("saml_")) {
        m.put("samlRequestId", requestId);
        // SAML methods also get the request id. The driver's result is returned as an HTML page
        // rather than as a redirect.
        final String reqForm = socialDriver.handleSAMl(clientCredentials, redirectUri, m);
        res.setContentType("text/html");
        res.getWriter().write(reqForm);// return form
      } else {
        String authorizationUrl;
        try {
          authorizationUrl = socialDriver.initiateRedirect(authMethod, clientCredentials, redirectUri, m);
        } catch (AuthProtocolException e) {
          BAAS.Response.onError(res, e.statusCode, e.clientMessage());
          return;
        }
        // Throws IllegalArgumentException if the driver gave back a null or empty URL, so no empty
        // redirect is sent.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(authorizationUrl);
        res.sendRedirect(authorizationUrl);// Send domain redirect location.
      }
    } else {
      // Substring not found in the URL.
      log.finest("Substring not found in the URL.");
      // Only reached when the request URL has no "baas-services" segment, because no base URL can
      // be derived from it then.
      BAAS.Response.onError(res, 500, "Internal server error");
    }
  }

}
