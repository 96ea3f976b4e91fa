/*
 * Finalizes a password reset for an identity-provider user from a small JSON body carrying the
 * reset code and the new password. The body is read with a 2 KB limit, checked, and the two values
 * must be present and not blank. Admin credentials are loaded from the secret store to build the
 * console helper, which performs the reset. Every outcome is written as a response in this class:
 * success returns {"success": true}, and provider errors are mapped to their own status and client
 * message.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSafeMessages;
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

@Dispatches(@PathTemplate(value = "/_/baas-services/idm/idcs/:project_id/resetpwd", name = "IDCSResetPwd"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSResetPwdServlet extends BAASOperationServlet {

	private static final long serialVersionUID = -7147812646598104526L;
	private final CryptoAgent crypto;
	private final BAASHttpClients httpClients;
	// Upper bound on the body size of POST /resetpwd (IDCS finalize password reset).
	// The request body is a small JSON object ({code, password}).
	private static final int MAX_RESET_PASSWORD_BODY_BYTES = 2 * 1024;

	@Inject
	public IDCSResetPwdServlet(Log log, Connection conn, PathTemplates pathTemplates,
			CryptoAgent crypto, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.fine("IDCSResetPwdServlet doPost");

		JsonObject requestBody;
		try {
			// A body over the limit gets 413; any other read or parse failure becomes a plain 400.
			requestBody = BAAS.Request.safeReadBody(request, MAX_RESET_PASSWORD_BODY_BYTES);
		} catch (BAAS.Request.BodyTooLargeException e) {
			BAAS.Response.onError(response, 413, e.getMessage());
			return;
		} catch (Exception e) {
			BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
			return;
		}

		// RESET_BODY_PARAMETERS is declared at the bottom of the class.
		if (!BAAS.Request.checkBody(requestBody, RESET_BODY_PARAMETERS)) {
			BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid parameters");
			return;
		}

		String code;
		String password;
		try {
			// getString with a default returns the default when the value is missing or not a JSON
			// string, so a number or null becomes "" and is rejected below.
			code = requestBody.getString("code", "");
			password = requestBody.getString("password", "");
		} catch (ClassCastException e) {
			BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid parameters");
			return;
		}

		// Whitespace-only values count as missing, so a password of three spaces gets 400.
		if (code.isBlank() || password.isBlank()) {
			BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid parameters");
			return;
		}

		// A null helper means the error response was already written, so the method must stop
		// here.
		ConsoleIDCSHelper helper = idcsHelper(response);
		if (helper == null)
			return; // response already sent

		try {
			helper.resetPassword(code, password);

			BAAS.Response.onSuccess(response,
					Json.createObjectBuilder().add("success", true).build());
		} catch (IDCSException e) {
			log.warning(IDCSSafeMessages.operationFailed(e.getOperation(), e.getOriginalStatus(), e.getErrorCode()));
			BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
		} catch (Exception e) {
			log.warning(IDCSSafeMessages.operationError("resetPassword"));
			BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
		}
	}

	/**
	 * Builds the helper from admin credentials in the secret store; if they cannot be loaded it
	 * writes an error with the code from GetException and returns null.
	 */
	private ConsoleIDCSHelper idcsHelper(HttpServletResponse response) throws IOException {
		IDCSSecretHandler handler;
		try {
			IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
			BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return null;
		}
		return new ConsoleIDCSHelper(handler, log, httpClients);
	}

	/**
	 * Keys the body check requires; they match the values read in doPost.
	 */
	private static final String[] RESET_BODY_PARAMETERS = { "code", "password" };

}
