/*
 * Reads and updates the IDCS password policy named "PasswordPolicy". POST needs the developer
 * role. It reads a body of at most 2048 bytes and requires six keys. It checks that the minimum
 * and maximum lengths are exact ints from 6 to 30 with the minimum no larger than the maximum, and
 * that special_char is a string. It then passes the whole body to
 * ConsoleIDCSHelper.updatePasswordPolicy. GET needs the viewer role and returns getPasswordPolicy.
 * Both load the IDCS admin credentials for each request through IDCSSecretHandlerProvider, log
 * failures through IDCSSafeMessages, and pass on the status and client message carried by an
 * IDCSException.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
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

/**
 * Endpoint for reading and updating the IDCS password policy.
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/pwdpolicy"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSPwdPolicy extends BAASOperationServlet {

    /**
     * Wrapped in an IDCSSecretStoreAdapter for each request so that the stored admin credentials
     * can be decrypted.
     */
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;

    /**
     * The shared 403 message for both the developer and the viewer checks.
     */
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    /**
     * Maximum allowed body size for password-policy update requests.
     */
    private static final int MAX_PASSWORD_POLICY_BODY_BYTES = 2048;

    @Inject
    public IDCSPwdPolicy(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSPwdPolicy POST");

        // Authorization: IDCS password policy updates (Developer role required)
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }

        pathTemplates.matchedTemplate(request);

        JsonObject policyData;
        try {
            policyData = BAAS.Request.safeReadBody(request, MAX_PASSWORD_POLICY_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, 413, e.getMessage());
            return;
        }

        // All six keys must be present. Only the two lengths and special_char are type-checked
        // below, and the remaining flags are forwarded as sent.
        if (!BAAS.Request.checkBody(policyData, new String[]{"min_pwd_len", "max_pwd_len", "upper_case", "lower_case", "num_char", "special_char"})) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        // The type check comes before getJsonNumber so that a length sent as a string gives a 400
        // response instead of a ClassCastException from the cast inside getJsonNumber.
        if (policyData.get("min_pwd_len").getValueType() != JsonValue.ValueType.NUMBER ||
            policyData.get("max_pwd_len").getValueType() != JsonValue.ValueType.NUMBER ||
            policyData.get("special_char").getValueType() != JsonValue.ValueType.STRING) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        JsonNumber minPwdLength = policyData.getJsonNumber("min_pwd_len");
        JsonNumber maxPwdLength = policyData.getJsonNumber("max_pwd_len");
        int minPasswordLength;
        int maxPasswordLength;

        try {
            // intValueExact throws for values such as 8.5 or 3000000000, which have a fraction or
            // fall outside the int range, and either case becomes a 400 response.
            minPasswordLength = minPwdLength.intValueExact();
            maxPasswordLength = maxPwdLength.intValueExact();
        } catch (ArithmeticException e) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        // For example, min 6 and max 30 pass, min 5 fails, max 31 fails, and min 12 with max 10
        // fails. A pair such as min 8 and max 8 is allowed.
        if (minPasswordLength < 6 || maxPasswordLength > 30 || minPasswordLength > maxPasswordLength) {
            BAAS.Response.onError(response, 400, "Password length must be between 6 and 30, and minimum length cannot exceed maximum length");
            return;
        }

        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            // Log only the operation and codes, and respond with the provider's status code.
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
            // The provider's code becomes the HTTP status of the response.
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);

        try {
            // The whole validated body goes to the helper, including the character-class flags,
            // not only the lengths checked above.
            JsonObject res = helper.updatePasswordPolicy(policyData, "PasswordPolicy");
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            // Log server-side through the safe messages; keep the caller-facing status code.
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(), e.getOriginalStatus(), e.getErrorCode()));
            // The client message comes from the exception, so the text the caller sees depends on
            // the IDCS operation that failed.
            BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
            return;
        } catch (Exception e) {
            // Any other failure, including one while writing the success response, gives a generic
            // 500 response, and only the operation name is logged.
            log.warning(IDCSSafeMessages.operationError("updatePasswordPolicy"));
            BAAS.Response.onError(response, 500, "Internal server error.");
            return;
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.fine("IDCSPwdPolicy GET");

        // Authorization: IDCS password policy viewing (Viewer role required)
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }

        pathTemplates.matchedTemplate(request);

        // GET needs no body, so it goes straight to loading the credentials once the viewer check
        // has passed.
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            // Log only the operation and codes, and respond with the provider's status code.
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", e.getCode(), e.getCode()));
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
        JsonObject res;

        try {
            // The policy is looked up by the same fixed name that POST updates.
            res = helper.getPasswordPolicy("PasswordPolicy");
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            // Log server-side through the safe messages; keep the caller-facing status code.
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(), e.getOriginalStatus(), e.getErrorCode()));
            BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
            return;
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("getPasswordPolicy"));
            BAAS.Response.onError(response, 500, "Internal server error.");
            return;
        }

    }

    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;

}
