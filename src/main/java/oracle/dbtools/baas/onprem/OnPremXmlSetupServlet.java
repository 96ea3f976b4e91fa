/*
 * Serves two project admin endpoints: one configures sign-in methods (identity provider
 * credentials) and one rotates the project's token signing key. service picks a handler by the
 * name of the matched path template. Both handlers load a BAAS.Project and require access and the
 * OWNER role before doing anything else. Key rotation makes an RSA pair, or passes no keys for
 * HS256, and sends them to a PL/SQL block over the injected connection. Sign-in GETs return a JSON
 * summary of the stored credentials; POSTs validate and convert the body through a secret store
 * adapter, then forward the rewritten request to the resource module delegate, falling back to the
 * base servlet when the delegate does not handle it.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * The two template names are the constants that service compares against, and the feature flag
 * named in EnabledBy gates the servlet.
 */
@Provides
@Dispatches({
	@PathTemplate(name = OnPremXmlSetupServlet.SETUP_SOCIAL_LOGIN, value = "/_/baas-panel/idm/:project_id/signmethod", methods = { "POST", "GET" }),
    @PathTemplate(name = OnPremXmlSetupServlet.SETUP_AUTH_KEY, value = "/_/baas-panel/idm/:project_id/signingKey", methods = "POST")
})
@EnabledBy("feature.fusabase")
public class OnPremXmlSetupServlet extends HttpServletBase {
	
	// The delegate is bound here from DELEGATE_XMLS; an IOException while loading it becomes an
	// InternalServerException, so construction fails instead of leaving a servlet with no
	// delegate.
	@Inject
	OnPremXmlSetupServlet(
			Log log, 
			HttpRequests requests, 
			PathTemplates pathTemplates, 
			ResourceModuleDelegates resourceModules, 
			CryptoAgent crypto, 
			Connection conn) {
		
		this.log = log;
		this.crypto = crypto;
		this.requests = requests;
		this.conn = conn;
		this.pathTemplates = pathTemplates;

		try {
			delegate = resourceModules.using(DELEGATE_XMLS);
		}
		catch (IOException e) {
			throw new InternalServerException(e);
		}
		log.fine("OnPremXmlSetupServlet created");
	}
	
	@Override
	public void service(ServletRequest req, ServletResponse resp)
			throws ServletException, IOException {
		
		if (!(req instanceof HttpServletRequest)) {
			throw new ServletException("non-HTTP request or response");
		}
		
		// project_id comes from the :project_id path segment, so /_/baas-panel/idm/42/signmethod
		// gives "42"; a template name matching neither constant writes nothing to the response.
		PathTemplateMatch template = pathTemplates.matchedTemplate((HttpServletRequest) req);
		final String projectId = template.parameters().get("project_id");
		
		if (template.name().equals(SETUP_SOCIAL_LOGIN)) {
			setupSocial(projectId, req, resp);
		}
		else if (template.name().equals(SETUP_AUTH_KEY)) {
			setupAuthKey(projectId, req, resp);
		}	
	}
	
	// The access check runs first and answers 404 for an unknown or inaccessible project, so the
	// 403 role check is reached only for a project the caller can see.
	private void setupAuthKey(final String projectId, final ServletRequest req, final ServletResponse resp) throws ServletException, IOException {
		
	    HttpServletRequest request = (HttpServletRequest) req;
	    HttpServletResponse response = (HttpServletResponse) resp;
	    
	    BAAS.Project project = new BAAS.Project(conn, log, projectId);
	    
    	if (!project.checkAccess()) {
			BAAS.Response.onError(response, 404, "Invalid ProjectId: %s".formatted(projectId));
			return;
		}
    	
    	if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
			BAAS.Response.onError(response, 403, "Insufficient project role");
			return;
		}
	    
	    String algo = request.getParameter("alg");
	    
	    try {
	        // A missing alg parameter is treated as RS256.
	        if (algo == null || algo.equals("RS256")) {
	            setupRS256(projectId);
	        } else if (algo.equals("HS256")) {
	            setupHS256(projectId);
	        }
	    } catch (BAASVerifier.Exception e) {
	        // Both key paths throw with the generic text "Internal server error", so backend
	        // detail goes only to the log while the status code is passed through.
	        BAAS.Response.onError(response, e.statusCode, e.clientMessage());
	        return;
	    }
	    
	    BAAS.Response.onSuccess(response, "{\"success\": 1}");
	}

	
	private void setupHS256(String projectId) throws BAASVerifier.Exception {
		// No key material is produced in Java for HS256; both key streams reach rotateAuthKeys as
		// null.
		rotateAuthKeys(projectId, null, null);
	}
	
	private void setupRS256(String projectId) throws BAASVerifier.Exception{
		KeyPairGenerator keyGen;
		KeyPair pair;
		ByteArrayInputStream pubKey;
		ByteArrayInputStream privKey;
		
		try {

			// Makes a 2048-bit RSA pair; getEncoded gives the standard DER encodings (X.509 for
			// the public key, PKCS#8 for the private key), which are Base64 encoded so they can be
			// bound as ASCII streams to the CLOB placeholders. Any failure here is logged and
			// reported as 500.
			keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(2048);
			pair = keyGen.generateKeyPair();

			pubKey = new ByteArrayInputStream(
					Base64.getEncoder().encode(pair.getPublic().getEncoded())
					);

			privKey = new ByteArrayInputStream(
					Base64.getEncoder().encode(pair.getPrivate().getEncoded())
					);
		} catch (Exception e) {
			log.severe(OnPremAuthMessages.operationFailure(
					OnPremAuthMessages.Operation.ROTATE_AUTH_KEYS,
					500,
					OnPremAuthMessages.Reason.BACKEND_FAILURE));

			throw new BAASVerifier.Exception(500, "Internal server error");
		}
		rotateAuthKeys(projectId, pubKey, privKey);
	}
	
	private void rotateAuthKeys(String projectId, ByteArrayInputStream pubKey, ByteArrayInputStream prvtKey) 
			throws BAASVerifier.Exception {
		// The bind order follows the placeholders in ROTATE_AUTH_KEY: 1 private key, 2 public key,
		// 3 project id, 4 status out, 5 error text out.
		try (CallableStatement stmt = conn.prepareCall(ROTATE_AUTH_KEY)) {
			stmt.setAsciiStream(1, prvtKey);
			stmt.setAsciiStream(2, pubKey);

			stmt.setString(3, projectId);
			stmt.registerOutParameter(4, Types.INTEGER);
			stmt.registerOutParameter(5, Types.CHAR);

			stmt.execute();

			int status = stmt.getInt(4);
			// A status other than 200 is kept as the response code, so a 404 from the procedure
			// reaches the client as 404 with the generic message.
			if(status != 200) {
				log.warning(OnPremAuthMessages.operationFailure(
						OnPremAuthMessages.Operation.ROTATE_AUTH_KEYS,
						status,
						OnPremAuthMessages.Reason.BACKEND_FAILURE));
				throw new BAASVerifier.Exception(status, "Internal server error");
			}
		} 
		catch (SQLException e) {
			log.severe(OnPremAuthMessages.operationFailure(
					OnPremAuthMessages.Operation.ROTATE_AUTH_KEYS,
					500,
					OnPremAuthMessages.Reason.BACKEND_FAILURE));

			throw new BAASVerifier.Exception(500, "Internal server error");
		}
	}

	private void setupSocial(String projectId, ServletRequest req, ServletResponse resp)
			throws ServletException, IOException {
		
		HttpServletRequest newRequest = (HttpServletRequest) req;
		HttpServletResponse chkResp = (HttpServletResponse) resp;
		BAAS.Project project = new BAAS.Project(conn, log, projectId);
	    
		// Uses the same 404-then-403 gate as setupAuthKey.
		if (!project.checkAccess()) {
			BAAS.Response.onError(chkResp, 404, "Invalid ProjectId: %s".formatted(projectId));
			return;
		}
		
		if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
			BAAS.Response.onError(chkResp, 403, PROJECT_NOT_AUTHORIZED);
			return;
		}
		
		// The template declares only POST and GET; any other method falls to default and writes
		// nothing.
		switch(newRequest.getMethod()) {
		
			case "POST":
				handlePost(project, req, resp);
				break;

			case "GET":
				handleGet(project, req, resp);
				break;

			default:
				break;
		}
	}
	
	private void handleGet(
			BAAS.Project project, ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		
		// Methods named in SOCIAL_PROVIDERS or prefixed saml_ or oidc_ are answered here; any
		// other smethod is passed to the delegate below.
		String method = req.getParameter("smethod");

		BAASSocialFlowDriver socialDriver = new BAASSocialFlowDriver(conn, crypto, log);

		if(SOCIAL_PROVIDERS.contains(method) || method.startsWith("saml_") || method.startsWith("oidc_")) {

			boolean isActive;
			try {
				isActive = socialDriver.isActive(project.getProjectId(), method);
			} catch (BAASVerifier.Exception e) {
				BAAS.Response.onError((HttpServletResponse) resp, e.statusCode, "Failed to get IdP status");
				return;
			}

			BAASSecretHandler secretHandler;
			try {
				secretHandler = socialDriver.getCredentials(method);
			} catch (BAASSecretHandlerProvider.GetException e) {
				// A 503 from the secret provider means nothing is registered, so it is reported as
				// 404 "Credentials not registered"; any other code passes through, so 500 stays
				// 500.
				int errCode = e.getCode();
				String errMsg = "Credentials unavailable";
				if(errCode == 503) {
					errCode = 404;
					errMsg =  "Credentials not registered";
				}
				BAAS.Response.onError((HttpServletResponse) resp, errCode, errMsg);
				return;
			}

			// The prefix decides which credential type secretHandler is cast to. The client secret
			// itself is never returned; csSet only says whether a non-blank one is stored. The
			// certificate is normalized through toPemFormat, and active is sent as 1 or 0.
			JsonObject response;
			if (method.startsWith("saml_")) {
				SAMLCredentials clientCredentials = (SAMLCredentials)secretHandler;
				response = Json.createObjectBuilder()
						.add("entityID", clientCredentials.getEntityID())
						.add("SSOurl", clientCredentials.getSSOurl())
						.add("certificate", toPemFormat(clientCredentials.getCertificate()))
						.add("active", isActive ? 1 : 0)
						.build();
			} else if (method.startsWith("oidc_")) {
				OIDCCredentials clientCredentials = (OIDCCredentials)secretHandler;
				response = Json.createObjectBuilder()
						.add("ci", clientCredentials.getClientId())
						.add("csSet", isConfigured(clientCredentials.getClientSecret()))
						.add("discoveryUrl", clientCredentials.getDiscoveryUrl())
						.add("active", isActive ? 1 : 0)
						.build();
			} else {
				OAuthCredentials clientCredentials = (OAuthCredentials)secretHandler;
				response = Json.createObjectBuilder()
						.add("ci", clientCredentials.getClientId())
						.add("csSet", isConfigured(clientCredentials.getClientSecret()))
						.add("active", isActive ? 1 : 0)
						.build();
			}
			BAAS.Response.onSuccess((HttpServletResponse) resp, response);
			return;
		}
		// A false return means no resource module route handled the request, so the base servlet
		// handles it instead.
		if (!delegate.service(req, resp)) {
			log.fine("delegate service return false");
			super.service(req, resp);
		}
	}

	private static boolean isConfigured(String value) {
		// null, "" and whitespace-only values all count as not configured.
		return value != null && !value.isBlank();
	}

	private void handlePost(BAAS.Project project, ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		
		JsonObject reqBody;
		HttpServletRequest newRequest;
		
		log.fine("OnPremXmlSetupServlet: POST");
		String method = req.getParameter("smethod");

		// "epw" skips the adapter conversion and goes to the delegate with the original request.
		if(method.equals("epw")) {
			if (!delegate.service(req, resp)) {
				log.fine("epw delegate service return false");
				super.service(req, resp);
			}
			return;
		}

		BAASSecretStoreAdapter adapter;

		// saml_ uses the SAML adapter, while oidc_ and the social names share the on-prem adapter;
		// any other smethod is rejected with 400 before the body is read.
		if (method.startsWith("saml_")) {
			adapter = new SAMLSecretStoreAdapter(crypto);
		} else if (method.startsWith("oidc_") || SOCIAL_PROVIDERS.contains(method)) {
			adapter = new OnPremSecretStoreAdapter(crypto);
		} else {
			BAAS.Response.onError((HttpServletResponse) resp, 400, "Invalid smethod");
			return;
		}

		reqBody = BAAS.Request.readBody(req.getInputStream());
		// For oidc_, the discovery URL must pass isSupportedOIDCDiscoveryURL, or the request ends
		// with 400 before anything is converted or forwarded.
		if (method.startsWith("oidc_")) {
			String discoveryUrl = reqBody.getString("discoveryUrl", null);
			if (!isSupportedOIDCDiscoveryURL(discoveryUrl)) {
				BAAS.Response.onError((HttpServletResponse) resp, 400, "Invalid discoveryUrl");
				return;
			}
		}
		// Runs before conversion so that a secret already on file ends up in the keystore payload.
		// The converted string then replaces the request body, and this modified request is the
		// one forwarded.
		reqBody = preserveExistingClientSecret(method, reqBody);
		String convertedRequest = adapter.convertToKeyStore(reqBody.toString().getBytes());
		newRequest = requests
				.modify(req)
				.body(new ByteArrayInputStream(convertedRequest.getBytes()))
				.build();

		log.fine("On-Prem Auth configuration updated");
		if(!delegate.service(newRequest, resp)) {
			log.fine("delergate service return false");
			super.service(newRequest, resp);
		}
	}

	// Keeps the stored client secret when the request body omits it
	private JsonObject preserveExistingClientSecret(String method, JsonObject reqBody) {
		// The body is returned unchanged when it is null, already carries cs, or belongs to a
		// saml_ method, which is the only other kind that reaches this point.
		if (reqBody == null
				|| reqBody.containsKey("cs")
				|| !(method.startsWith("oidc_") || SOCIAL_PROVIDERS.contains(method))) {
			return reqBody;
		}

		// Reads the currently stored credentials; if none can be read or the stored secret is
		// null, the body is left as sent. Otherwise a copy gets the old secret, so {"ci":"abc"}
		// with stored secret "s" becomes {"ci":"abc","cs":"s"}.
		try {
			BAASSocialFlowDriver socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
			BAASSecretHandler existingCredentials = socialDriver.getCredentials(method);
			String existingSecret;
			if (method.startsWith("oidc_")) {
				existingSecret = ((OIDCCredentials) existingCredentials).getClientSecret();
			} else {
				existingSecret = ((OAuthCredentials) existingCredentials).getClientSecret();
			}
			if (existingSecret == null) {
				return reqBody;
			}

	        JsonObjectBuilder builder = Json.createObjectBuilder(reqBody);
	        builder.add("cs", existingSecret);
	        return builder.build();
		} catch (BAASSecretHandlerProvider.GetException e) {
			return reqBody;
		}
	}
	
    // Exact provider names, compared case-sensitively through List.contains.
    private final static List<String> SOCIAL_PROVIDERS = List.of(
    		"google", 
    		"facebook", 
    		"github");

    // Each pattern must match the whole issuer base because matcher().matches() is used, so extra
    // path segments or a query string make the URL fail.
    private static final List<Pattern> OIDC_ISSUER_URL_PATTERNS = List.of(
	    Pattern.compile("https://accounts\\.google\\.com"),
	    Pattern.compile("https://login\\.microsoftonline\\.com/common/v2\\.0"),
	    Pattern.compile("https://login\\.microsoftonline\\.com/[A-Za-z0-9.-]+/v2\\.0"),
	    Pattern.compile("https://[A-Za-z0-9-]+\\.okta\\.com/oauth2/default"),
	    Pattern.compile("https://[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)?\\.auth0\\.com/?"),
	    Pattern.compile("https://cognito-idp\\.[A-Za-z0-9-]+\\.amazonaws\\.com/[A-Za-z0-9_-]+"),
	    Pattern.compile("https://idcs-[A-Za-z0-9-]+\\.identity\\.oraclecloud\\.com"));
    
	// Resource module descriptor loaded into the delegate by the constructor.
	private static final String[] DELEGATE_XMLS = {
		"META-INF/modules/baas/baas_console.xml"
	};

	// The error out parameter is assigned only when status is not 200; the first three
	// placeholders feed the procedure call and the last two are outputs.
	private static final String ROTATE_AUTH_KEY = new StringBuilder()
			.append("DECLARE\n")
			.append("    prvt_key       CLOB := ?;\n")
			.append("    pub_key        CLOB := ?;\n")
			.append("    l_response     json_object_t;\n")
			.append("    status         NUMBER;\n")
			.append("BEGIN\n")
			.append("    BAASSYS.DBMS_BAAS.OBAAS_ROTATE_AUTHKEY(?, prvt_key, pub_key, l_response, status);\n")
			.append("    ? := status; \n")
			.append("    IF (status <> 200) THEN\n")
			.append("        ? := l_response.get_string('error'); \n")
			.append("    END IF;\n")
			.append("END;\n")
			.toString();
	
	// These fields are set once in the constructor; the single injected Connection serves project
	// checks, key rotation and each BAASSocialFlowDriver built here.
	private final CryptoAgent crypto;
	private final Log log;
	private final ResourceModuleDelegate delegate;
	private final HttpRequests requests;
	private final Connection conn;
	private final PathTemplates pathTemplates;
	
	// service compares these names against the matched template's name.
	public static final String SETUP_SOCIAL_LOGIN = "SetupSocialAuth";
	public static final String SETUP_AUTH_KEY = "SetupOnpremAuthkey";

	private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

	public static String toPemFormat(String inputCert) {
        // Input that already starts with the PEM header is only trimmed.
        if (inputCert.trim().startsWith("-----BEGIN CERTIFICATE-----")) {
            return inputCert.trim();
        }
        // Otherwise all whitespace is removed and the body is wrapped at 64 characters, so 130
        // characters give lines of 64, 64 and 2 between the header and footer; an empty input
        // gives just the header and footer.
        String base64Cert = inputCert.replaceAll("\\s+", "");
        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE-----\n");
        int index = 0;
        while (index < base64Cert.length()) {
            int endIndex = Math.min(index + 64, base64Cert.length());
            pem.append(base64Cert, index, endIndex).append("\n");
            index = endIndex;
        }
        pem.append("-----END CERTIFICATE-----");
        return pem.toString();
    }

	private static final String OPENID_CONFIGURATION = "/.well-known/openid-configuration";

	// One trailing slash is dropped, the URL must then end with OPENID_CONFIGURATION, and only the
	// remaining issuer base is matched against OIDC_ISSUER_URL_PATTERNS. A URL ending
	// "/.well-known/openid-configuration/" therefore loses the slash and then the suffix, and a
	// null URL is rejected outright.
	private static boolean isSupportedOIDCDiscoveryURL(String discoveryUrl) {
		if (discoveryUrl == null) {
			return false;
		}

		String normalizedUrl = discoveryUrl.endsWith("/")
				? discoveryUrl.substring(0, discoveryUrl.length() - 1)
				: discoveryUrl;
		if (!normalizedUrl.endsWith(OPENID_CONFIGURATION)) {
			return false;
		}

		String issuerBaseUrl = normalizedUrl.substring(0, normalizedUrl.length() - OPENID_CONFIGURATION.length());
		return OIDC_ISSUER_URL_PATTERNS.stream()
				.anyMatch(pattern -> pattern.matcher(issuerBaseUrl).matches());
 	}

	
}
