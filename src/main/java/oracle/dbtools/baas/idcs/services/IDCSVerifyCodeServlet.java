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
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.email.BAASEmailRequestTypeVerifier;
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

/**
 * Servlet responsible for handling requests to verify the IDCS verification code.
 */
@Dispatches(
    @PathTemplate(
        name = "IDCSVerifyCode",
        value = "/_/baas-services/idm/idcs/:project_id/verifycode"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASEmailRequestTypeVerifier.class)
public class IDCSVerifyCodeServlet extends BAASOperationServlet {
    private static final long serialVersionUID = -7147812646598104525L;
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;

    /**
     * Constructor for instantiating an IDCSVerifyCodeServlet with the given connection, logger, and path templates.
     * @param conn       The database connection.
     * @param log        The logger used for logging.
     * @param pathTemplates The path templates for the servlet.
     * @param crypto     The crypto agent used for encryption and decryption in IDCS.
     * @param httpClients The HTTP clients used to call IDCS.
     */
    @Inject
    public IDCSVerifyCodeServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    /**
     * Handles HTTP GET requests for verifying the IDCS verification code.
     * @param request  The HttpServletRequest object representing the HTTP request.
     * @param response The HttpServletResponse object used to send the HTTP response.
     * @throws ServletException If a servlet-specific error occurs during request processing.
     * @throws IOException      If an I/O error occurs.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.fine("IDCSVerifyCodeServlet doGet");
        String code = request.getParameter("code");
        // Blank and missing codes are rejected before any secret handler is built, which avoids a
        // credentials lookup on bad input.
        if (code == null || code.isBlank()) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Incorrect code");
            return;
        }
        ConsoleIDCSHelper helper = idcsHelper(response);
        // A null helper means an error response has already been written, so nothing more may be
        // written here.
        if (helper == null) {
            // Error response is already sent
            return;
        }
        String requestType = request.getParameter("requesttype");
        try {
            // The code is sent to IDCS only for "resetpwd". Any other request type, including a
            // missing one, returns without calling IDCS.
            if ("resetpwd".equals(requestType)) {
                JsonObject verificationResponse = normalizeResetTokenResponse(helper.verifyCode(code));
                BAAS.Response.onSuccess(response, verificationResponse);
            } else if ("verifyemail".equals(requestType)) {
                BAAS.Response.onError(response, HttpServletResponse.SC_NOT_IMPLEMENTED,
                        "verifyemail is not supported yet.");
            } else {
                BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "requesttype contains invalid value");
            }
        } catch (IDCSException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(), e.getOriginalStatus(), e.getErrorCode()));
            // The HTTP status comes from the exception's error code, and only its client message
            // is returned. The log line records the operation, the upstream status and the code,
            // not the message.
            BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("verifyCode"));
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
        }
    }

    /**
     * Creates and returns a ConsoleIDCSHelper instance.
     * @param response The HttpServletResponse object used to send HTTP error responses.
     * @return The ConsoleIDCSHelper instance, or null if an error response was sent.
     * @throws IOException If an I/O error occurs while sending the error response.
     */
    private ConsoleIDCSHelper idcsHelper(HttpServletResponse response) throws IOException {
        // Retrieve secret handler
        IDCSSecretHandler handler;
        try {
            IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
            final BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            // The cast assumes this provider always returns an IDCSSecretHandler; any other type
            // fails with ClassCastException, which is not caught here.
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            // The same code is logged as both status and error code, and the same value becomes
            // the HTTP status sent to the client.
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return null;
        }
        return new ConsoleIDCSHelper(handler, log, httpClients);
    }

    /**
     * Renames "userName" to "username" so the caller sees one spelling. If "username" is already
     * present, or there is no "userName", the response is returned unchanged, so an existing
     * "username" is never overwritten. For example, {"userName":"a"} becomes {"username":"a"}.
     */
    private static JsonObject normalizeResetTokenResponse(JsonObject response) {
        if (!response.containsKey("userName") || response.containsKey("username")) {
            return response;
        }
        return Json.createObjectBuilder(response)
                .add("username", response.getString("userName"))
                .remove("userName")
                .build();
    }
}
