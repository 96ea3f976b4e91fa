/*
 * Completes a social login through the identity provider's callback, for both the OIDC GET
 * callback and the SAML POST callback. Each request is tied to a login session through its state
 * or RelayState value, looked up in the shared credentials map for the current project. Sessions
 * that carry a code challenge take the redirect path: the authorization parameter is saved back
 * into the session and the browser is redirected with the session id as a code, to be redeemed
 * later at the redirect-result endpoint. Other sessions take the popup path: the parameter is
 * exchanged for tokens at once, the session is removed and the token JSON is posted to the opener
 * window.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSocialProvider;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * This Servlet handle the Callback mechanism of IDCS Provider which is a OIDC
 * and SAML implementation. This servlet supports both types of callbacks.
 * </p>
 * The servlet supports resources
 * <ul>
 * <li>/_/baas-services/idm/idcs/:project_id/callback
 * <li>Supported Methods: GET POST
 * </ul>
 * There are two variations that a login flow with Social Integration supports.
 * One based on the client order of operation - the caller.
 * <ul>
 * <li>Login flow that uses POPup based mechanism for client.
 * <li>Login flow that handles redirect based login and codeverifier.
 * <ul>
 */
@Dispatches({@PathTemplate(value = "/_/baas-services/idm/idcs/:project_id/callback"
        , name = "resources")})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class IDCSCallbackServlet extends BAASOperationServlet {
    // Shared store of session parameters, kept as JSON strings keyed by session id; it is read
    // here, rewritten with the auth parameter on the redirect path and removed on popup success.
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    private final BAASHttpClients httpClients;
    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    IDCSCallbackServlet(Log log, Connection conn,
            PathTemplates pathTemplates, BAASAuthCredentialsMap baasAuthCredentialsMap,
            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.httpClients = httpClients;
    }

    // OIDC callback: reads the authorization code from "code" and the session id from "state",
    // then picks the redirect or popup path from the stored session.
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String authorizationCode = req.getParameter("code");
        String sessionId = req.getParameter("state");
        // The session lookup comes before any code check, so an unknown or expired state always
        // gets 403, even when the code is also missing.
        JsonObject sessionParams = retrieveSessionParams(sessionId);
        if (sessionParams == null) {
            log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN,
                    "Invalid state or sessionId received.");
            return;
        }
        // Only the redirect path requires a code here; a session without a code challenge but with
        // device "mobile" is rejected with 400, because mobile clients must use the challenge
        // flow.
        if (isRedirectBasedFlow(sessionParams)) {
            if (authorizationCode == null) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                        "Missing authorization code");
                return;
            }
            String responseURI = sendRedirectBasedLoginResponse(sessionParams,
                    authorizationCode);
            // The code is not exchanged on this path; it stays in the session until the client
            // proves the code verifier at the redirect-result endpoint.
            resp.sendRedirect(responseURI);
            return;
        } else if ("mobile".equals(sessionParams.getString("device", ""))) {
            //mobile clients must use the code_challenge based flow
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid mobile social login flow");
            return;
        }
        // Web popup session: the code is exchanged for tokens immediately.
        sendPopupBasedLoginResponse(resp, sessionParams, authorizationCode);
    }

    // SAML callback: the session id comes from "RelayState" and the SAMLResponse takes the place
    // of the authorization code on both paths.
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String sessionId = req.getParameter("RelayState");
        JsonObject sessionParams = retrieveSessionParams(sessionId);
        if (sessionParams == null) {
            log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN,
                    "Invalid state or sessionId received.");
            return;
        }
        log.fine("Valid session param found!");
        String samlResponse = req.getParameter("SAMLResponse");
        // Unlike the GET callback, a missing or empty SAMLResponse is rejected before the flow is
        // chosen, so it gives 400 on the popup path as well.
        if (samlResponse == null || samlResponse.isEmpty()) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Missing SAMLResponse");
            return;
        }
        if (isRedirectBasedFlow(sessionParams)) {
            String redirectURI = sendRedirectBasedLoginResponse(sessionParams,
                    samlResponse);
            resp.sendRedirect(redirectURI);
            return;
        } else if ("mobile".equals(sessionParams.getString("device", ""))) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid mobile social login flow");
            return;
        }
        sendPopupBasedLoginResponse(resp, sessionParams, samlResponse);
    }

    // Returns null when the map has no entry for this id under the current project; otherwise it
    // parses the stored string as a JSON object.
    private JsonObject retrieveSessionParams(String sessionId) {
        String sessionParamString = baasAuthCredentialsMap.get(sessionId,
                this.project.getProjectId());
        if (sessionParamString == null) {
            return null;
        }
        JsonReader sessionParamsReader = Json
                .createReader(new StringReader(sessionParamString));
        return sessionParamsReader.readObject();
    }

    // Stores the authorization parameter in the session under "auth_param" and builds the URI the
    // browser is sent to, carrying the session id as "code".
    private String sendRedirectBasedLoginResponse(JsonObject sessionParams,
            String authorizationParam) {
        log.fine("SPA or Android application based flow will execute");
        String device = sessionParams.getString("device");
        String sessionId = sessionParams.getString("state");
        String appId = sessionParams.getString("appId");
        String context_uri = sessionParams.getString("context_uri");
        JsonObject updatedSessionParams = updateJsonObject(sessionParams,
                "auth_param", authorizationParam);
        // Rewrites the whole session entry, so the later redirect-result request finds the auth
        // parameter next to the code challenge and client settings.
        baasAuthCredentialsMap.put(sessionId, String.valueOf(updatedSessionParams));
        String redirectURI = device.equals("mobile") ? "baasmobile"
                + appId.toLowerCase() + "://nodata?resp="
                : context_uri + (context_uri.contains("?") ? "&" : "?");
        redirectURI = redirectURI + "code=" + sessionId;
        return redirectURI;
    }

    // Exchanges the parameter with the provider, turns the result into a BAAS token and writes an
    // HTML page whose script posts the token JSON to the opener window.
    private void sendPopupBasedLoginResponse(HttpServletResponse resp,
            JsonObject sessionParams, String authorizationParam) throws IOException {
        String clientID = sessionParams.getString("clientId");
        String clientSecret = sessionParams.getString("clientSecret");
        String state = sessionParams.getString("state");
        String domainURL = sessionParams.getString("domainURL");
        String redirectURI = sessionParams.getString("redirect_uri");
        IDCSSocialProvider provider = new IDCSSocialProvider(clientID, clientSecret,
                domainURL, this.log, this.httpClients);
        // The session state is passed as the second argument here, where the redirect-result flow
        // passes the code verifier.
        JsonObject jsonObject = provider.exchangeAuthorizationCode(
                authorizationParam, state, redirectURI);
        JsonObject baasTokenResponse;
        // Token exchange
        try {
            IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log,
                    this.httpClients);
            PLSQLResponse genTokenResult = helper.generateBaasToken(jsonObject);
            // A missing result or any status other than 200 is forwarded to the client as is, and
            // the session entry is kept in that case.
            if (!genTokenResult.responseExists()
                    || genTokenResult.getStatusCode() != HttpServletResponse.SC_OK) {
                BAAS.Response.sendResponse(resp, genTokenResult);
                return;
            }
            baasTokenResponse = genTokenResult.getResponse();
        } catch (IDCSAuthenticationHelper.FlowException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(resp, e.statusCode, e.getClientMessage());
            return;
        }
        // The session is removed only after a token was produced, so a completed popup login
        // cannot reuse the same state.
        baasAuthCredentialsMap.remove(sessionParams.getString("state"));
        resp.setContentType("text/html;charset=UTF-8");
        String payload = toScriptStringLiteral(baasTokenResponse.toString());
        // postMessage only delivers the message to the opener if its origin matches this target
        // origin, derived from the session's context_uri.
        String targetOrigin = toScriptStringLiteral(ContextUriOriginVerifier
                .normalizeOrigin(sessionParams.getString("context_uri")));
        String popUpScript = "window.opener.postMessage(" + payload + ", "
                + targetOrigin + ");";
        PrintWriter out = resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Response</title></head>");
        out.println("<body>");
        out.println("<script>");
        out.println(popUpScript);
        out.println("</script>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    // Takes alternating key and value arguments on top of a copy of the session; an existing key
    // gets a new value. An odd count makes keyValuesPair[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    private JsonObject updateJsonObject(JsonObject sessionParams,
            String... keyValuesPair) {
        JsonObjectBuilder builder = Json.createObjectBuilder(sessionParams);
        for (int i = 0; i < keyValuesPair.length; i += 2) {
            String key = keyValuesPair[i];
            String value = keyValuesPair[i + 1];
            builder.add(key, value);
        }
        return builder.build();
    }

    // A missing or blank "code_challenge" selects the popup flow.
    private boolean isRedirectBasedFlow(JsonObject sessionParams) {
        return !sessionParams.getString("code_challenge", "").isBlank();
    }

    // JSON string literal that is also safe to embed inside an inline <script> block
    private static String toScriptStringLiteral(String value) {
        return Json.createValue(value).toString().replace("<", "\\u003C")
                .replace(">", "\\u003E").replace("&", "\\u0026")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    
}
