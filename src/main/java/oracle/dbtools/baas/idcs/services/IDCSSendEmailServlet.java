/*
 * Starts an identity-provider email request for a user, selected by the "email" and "requesttype"
 * query parameters of a GET. The three verifiers named on the class are attached to this endpoint
 * through its annotation. Both parameters are checked before anything else, then admin credentials
 * are loaded from the secret store to build the console helper. Only the "resetpwd" type sends an
 * email; "verifyemail" gets 501 and any other value gets 400.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASRateLimitVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.email.BAASEmailRequestTypeVerifier;
import oracle.dbtools.baas.email.BAASEmailVerifier;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet to handle reset user password on behalf of a connected client.
 * <ul>
 * <li>Supported method: GET
 * <li>URL Syntax: http[s]://<host-domain>/ords/_/baas-services/idm/idcs/:project_id/sendemail
 * <ul>
 */
@Dispatches( { @PathTemplate(name = "IDCSSendEmail", value = "/_/baas-services/idm/idcs/:project_id/sendemail") })
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASEmailVerifier.class
			, BAASEmailRequestTypeVerifier.class
			, BAASRateLimitVerifier.class})
public class IDCSSendEmailServlet extends BAASOperationServlet {
	private final CryptoAgent crypto;
	private final BAASHttpClients httpClients;
	private static final long serialVersionUID = -7147812646598104521L;
	
	@Inject
	public IDCSSendEmailServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
		this.log.fine("IDCSSendEmailServlet constructor");
	}

	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String email = request.getParameter("email");
		String requestType = request.getParameter("requesttype");
		// Both checks run before the secret store is touched, so a request without parameters
		// never triggers a credential lookup.
		if(email == null || email.isBlank()){
			BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter email");
			return;
		}
		if(requestType == null || requestType.isBlank()){
			BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter requesttype");
			return;
		}
		
		final IDCSSecretHandler handler;
		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		try {
			// If the admin credentials cannot be loaded, the status comes from the GetException
			// code and the lookup error is not passed to the client.
			BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
		try{
			// The type match is exact and case-sensitive: "ResetPwd" falls through to 400.
			if("verifyemail".equals(requestType)){
				BAAS.Response.onError(response, HttpServletResponse.SC_NOT_IMPLEMENTED, "verifyemail is not supported yet.");
				return;
			}
			else if ("resetpwd".equals(requestType)){
				// The helper's JSON result is returned to the client as the success body.
				JsonObject res = helper.sendPasswordResetEmail(email);
				BAAS.Response.onSuccess(response, res);
			}
			else{
				BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "requesttype contains invalid value");
				return;
			}
		}
		catch(IDCSException e){
			// Provider errors keep their error code as the HTTP status with a fixed message; any
			// other exception gives 500.
			log.warning("Unable to reset IDCS user password. IDCS status code: " + e.getErrorCode());
			BAAS.Response.onError(response, e.getErrorCode(), "Unable to reset IDCS user password");
		}
		catch(Exception e){
			log.warning("Unable to reset IDCS user password due to an unexpected error.");
			BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");		}
	}
}
