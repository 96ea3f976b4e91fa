/*
 * Starts an OAuth authorization-code login with IDCS for a project's configured app. A GET checks
 * the PKCE and device parameters and generates a state value, a request ID and a nonce. It then
 * loads the project's IDCS client details and derives the callback URL from the incoming request
 * URL. All of these values are saved as one JSON string in the shared credentials map, keyed by
 * the state value. The caller is then redirected to the IDCS authorize endpoint with the client
 * ID, callback, scopes, state and any code challenge; each failed check returns before anything is
 * stored.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.idcs.IDCSSafeMessages;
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
 * To Authorize the initial entry call to IDCS with provided client credentials
 */
@Dispatches(
    @PathTemplate(
        name = "resources",
        value = "/_/baas-services/idm/idcs/:project_id/social"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({BAASApiKeyVerifier.class, ContextUriOriginVerifier.class})
public class IDCSSocialServlet extends BAASOperationServlet {

    private static final long serialVersionUID = -7147812646598104521L;
	// Used only to draw the random long behind requestId.
	private final SecureEntropy secureEntropy;
	// Receives the session JSON for each GET; this class only puts into it, never reads or
	// removes.
	private final BAASAuthCredentialsMap baasAuthCredentialsMap;
	private static final String authorizeEndpoint = "/oauth2/v1/authorize";
	// Together with CALLBACK_SUFFIX it gives the callback path
	// baas-services/idm/idcs/<projectId>/callback after the base URL.
	private static final String _AUTH_PREFIX = "baas-services/idm/idcs/";
	private static final String CALLBACK_SUFFIX = "/callback";

	@Inject
	public IDCSSocialServlet(Connection conn, Log log, PathTemplates pathTemplates,
							 BAASAuthCredentialsMap baasAuthCredentialsMap, SecureEntropy secureEntropy) {
        super(conn, log, pathTemplates);
		this.secureEntropy = secureEntropy;
		this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    }

    /**
     * Authorize call
     *
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		log.fine("IDCSSocialServlet GET");

		// Retrieve request details
		String appID = req.getParameter("apiKey");
		String device = req.getParameter("device");
		String codeChallenge = req.getParameter("code_challenge");
		String codeChallengeMethod = req.getParameter("code_challenge_method");
		String context_uri = req.getParameter("context_uri");
		// Mobile callers have context_uri forced to empty, whatever they sent.
		if ("mobile".equals(device)) {
			// BaaS Mobile login. Should not pass context_uri
			context_uri = "";
		}

		// Null/sanity checks
		if (codeChallengeMethod != null && codeChallengeMethod.equalsIgnoreCase("plain")) {
			// Plain challenge method is rejected
			BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_ACCEPTABLE, "Code Challenge Method Plain not Supported!");
			return;
		} else if (codeChallengeMethod != null && codeChallenge == null) {
			// Code challenge method given but challenge not given
			BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_ACCEPTABLE, "Code Challenge Method Not Specified!");
			return;
		} else if (device == null) {
			// Device not provided
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Device not Specified!");
			// Order matters: a null device with method plain gets 406, not 400; a challenge sent
			// without a method passes all checks, is stored, but is not added to the authorize
			// URL.
			return;
		}

		// Generate random key and request ID for state and requestId
		String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
		// Base-36 text of a random long's absolute value with a leading underscore, e.g. 35
		// becomes "_z"; it is stored but not sent in the redirect.
		String requestId = "_" + Long.toString(Math.abs(secureEntropy.secureRandom().nextLong()), 36);
		// sessionId and nonce are separate UUIDs, each 32 hex characters once the dashes are
		// removed.
		String nonce = UUID.randomUUID().toString().replaceAll("-", "");

		// Fetch project and app details
		String projectID = null;
		try {
			projectID = project.getProjectId();
		} catch (Exception e) {
			log.severe(IDCSSafeMessages.operationError("getProjectId"));
		}
		if (projectID == null) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve project "
					+ "details!");
			return;
		}

		JsonObject info = project.getIDCSApp();
		if (info == null) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve IDCS "
					+ "credentials!");
			return;
		}
		// getString throws if any of these keys is missing, which is uncaught here and happens
		// before anything is stored.
		String clientID = info.getString("clientID");
		String clientSecret = info.getString("clientSecret");
		String domainURL = info.getString("domainURL");

		// Generate request values
		String requestURL = req.getRequestURL().toString();
		// Example: a request URL ending ".../_/baas-services/idm/idcs/p1/social" is cut to
		// ".../_/"; the first occurrence is used.
		int index = requestURL.indexOf("baas-services");

		if (index != -1) {
			// Keep the base URL before the service path
			requestURL = requestURL.substring(0, index);
		} else {
			// Substring not found in the URL.
			log.finest("Substring not found in the URL.");
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected ERROR");
			return;
		}
		// Continuing the example, this gives ".../_/baas-services/idm/idcs/p1/callback", the same
		// value stored as redirect_uri and sent to IDCS.
		String callbackURI = requestURL + _AUTH_PREFIX + projectID + CALLBACK_SUFFIX;

		// Store session values in the map
		JsonObject sessionParams = Json.createObjectBuilder()
			.add("projectId", projectID)
			.add("device", device)
			.add("redirect_uri", callbackURI)
			.add("appId", appID)
			.add("clientId", clientID)
			.add("clientSecret", clientSecret)
			.add("domainURL", domainURL)
			.add("state", sessionId)
			.add("context_uri", context_uri==null?"":context_uri)
			.add("code_challenge", codeChallenge==null?"":codeChallenge)
			.add("nonce", nonce)
			.add("requestId", requestId)
			.add("code_challenge_method", codeChallengeMethod==null?"":codeChallengeMethod)
			.build();
		// The key is sessionId, the same value sent to IDCS as state; the null-to-empty
		// replacements above are needed because the JSON builder's add rejects null strings.
		baasAuthCredentialsMap.put(sessionId, sessionParams.toString());

		// Calculate URL and redirect
		String redirectURI = domainURL + authorizeEndpoint +
			"?prompt=login&response_type=code&client_id=" + clientID +
			"&redirect_uri=" + callbackURI +
			"&scope=offline_access urn:opc:idm:t.user.me" +
			"&state=" + sessionId;

		// A method without a challenge was rejected earlier, so both values are present whenever
		// this branch runs.
		if (codeChallengeMethod != null) {
			redirectURI +=
				// Add code challenge stuff if given
				"&code_challenge_method=" + codeChallengeMethod +
				"&code_challenge=" + codeChallenge;
		}

		// Only the state value among the generated ones appears in this URL; requestId and nonce
		// exist only in the stored session JSON.
		resp.sendRedirect(redirectURI);
		return;
	}

}
