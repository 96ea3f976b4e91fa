/*
 * Serves the profile of the user named by the caller's BAAS token: GET reads the user through
 * ConsoleIDCSHelper and reshapes the record, and PUT checks an update and applies it. Both
 * handlers share two helpers, userIdFromToken and idcsHelper, which write their own error response
 * and return null, so a null means the request is already answered. PUT accepts either a flat
 * object of fields or an Operations array. parseUpdateData turns both forms into one object keyed
 * by internal field names and rejects the whole request on any bad entry. IDCS errors keep their
 * status, and any other failure becomes a generic 500.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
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
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches({
        @PathTemplate(
                name = "resources",
                value = "/_/baas-services/idm/idcs/:project_id/profile"
        )
}
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({
        BAASApiKeyVerifier.class,
        BAASAppCheckVerifier.class
})
public class BAASIDCSProfileServlet extends BAASOperationServlet {

    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    // The body holds at most four profile fields, so 16 KiB is ample.
    static final int MAX_PROFILE_BODY_BYTES = 16 * 1024;

    @Inject
    public BAASIDCSProfileServlet(Connection conn, Log log, PathTemplates pathTemplates,
            CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each early return below follows an error response already written by the helper that
        // returned null.
        String userId = userIdFromToken(request, response);
        if (userId == null) {
            return;
        }

        ConsoleIDCSHelper idcsHelper = idcsHelper(response);
        if (idcsHelper == null) {
            return;
        }

        try {
            JsonObject result = idcsHelper.getUser(userId);
            // Only the mapped profile fields reach the client, not the full user record.
            BAAS.Response.onSuccess(response, toProfileResponse(result));
        } catch (IDCSException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getOriginalStatus(), e.getErrorCode()));
            BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("getProfile"));
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Internal server error.");
        }
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String userId = userIdFromToken(request, response);
        if (userId == null) {
            return;
        }

        JsonObject requestBody;
        try {
            // Bodies over 16 KiB get 413; any other read or parse failure becomes 400.
            requestBody = BAAS.Request.safeReadBody(request, MAX_PROFILE_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        } catch (Exception e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        JsonObject updateData;
        try {
            // The update is checked before admin credentials are fetched, so a malformed update is
            // rejected without the secret lookup.
            updateData = parseUpdateData(requestBody);
        } catch (IllegalArgumentException e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        ConsoleIDCSHelper idcsHelper = idcsHelper(response);
        if (idcsHelper == null) {
            return;
        }

        try {
            // The update's result is discarded; the client gets {"success":1} whenever updateUser
            // returns without throwing.
            idcsHelper.updateUser(userId, updateData);
            BAAS.Response.onSuccess(response, Json.createObjectBuilder().add("success", 1).build());
        } catch (IDCSException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getOriginalStatus(), e.getErrorCode()));
            BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("updateProfile"));
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Internal server error.");
        }
    }

    // Returns the token's non-blank user_id. Otherwise it writes 403, or the FlowException's
    // status, and returns null, and callers must stop.
    private String userIdFromToken(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        JsonObject authInfo;
        try {
            authInfo = IDCSAuthenticationHelper.authInfoFromBaasToken(conn, log, request);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(response, e.statusCode, e.getClientMessage());
            return null;
        }

        String userId = authInfo.getString("user_id", "");
        if (userId.isBlank()) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, "Invalid token");
            return null;
        }
        return userId;
    }

    // A new adapter, provider and handler are built on each call, so admin credentials are loaded
    // per request. On a GetException its code becomes the HTTP status, the error is written and
    // null is returned.
    private ConsoleIDCSHelper idcsHelper(HttpServletResponse response) throws IOException {
        IDCSSecretHandler idcsSecretHandler;
        try {
            IDCSSecretStoreAdapter idcsAdapter = new IDCSSecretStoreAdapter(this.crypto);
            BAASSecretHandlerProvider idcsSecretProvider = new IDCSSecretHandlerProvider(
                    this.conn, idcsAdapter, httpClients);
            idcsSecretHandler = (IDCSSecretHandler) idcsSecretProvider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials",
                    e.getCode(), e.getCode()));
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return null;
        }
        return new ConsoleIDCSHelper(idcsSecretHandler, this.log, httpClients);
    }

    // Maps the IDCS user record to the profile fields returned to the client.
    private static JsonObject toProfileResponse(JsonObject userInfo) {
        // getString with a default yields "" for a missing or non-string column, so all nine keys
        // are always present. For example, a numeric VERIFIED comes back as "".
        return Json.createObjectBuilder()
                .add("uuid", userInfo.getString("UUID", ""))
                .add("first_name", userInfo.getString("FIRST_NAME", ""))
                .add("last_name", userInfo.getString("LAST_NAME", ""))
                .add("email", userInfo.getString("EMAIL", ""))
                .add("verified", userInfo.getString("VERIFIED", ""))
                .add("phonenumber", userInfo.getString("PHONENUMBER", ""))
                .add("disable", userInfo.getString("DISABLE", ""))
                .add("created", userInfo.getString("CREATED", ""))
                .add("provider", userInfo.getString("PROVIDER", ""))
                .build();
    }

    // An empty object is rejected. A body containing Operations takes the operations path;
    // otherwise every top-level key must be an accepted field. For example, {"displayName":"Ann"}
    // becomes {"DISPLAY_NAME":"Ann"}, while {"nickName":"x"} throws.
    static JsonObject parseUpdateData(JsonObject requestBody) {
        if (requestBody.isEmpty()) {
            throw new IllegalArgumentException("Invalid Request Body");
        }

        if (requestBody.containsKey("Operations")) {
            return parseOperationsUpdateData(requestBody);
        }

        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (String key : requestBody.keySet()) {
            addUpdateData(builder, key, requestBody.get(key));
        }
        return builder.build();
    }

    private static JsonObject parseOperationsUpdateData(JsonObject requestBody) {
        // Operations must be the only key and must hold an array, so mixing a flat field with
        // Operations is rejected, and so is an empty array below.
        if (requestBody.size() != 1 || !(requestBody.get("Operations") instanceof JsonArray)) {
            throw new IllegalArgumentException("Invalid Request Body");
        }

        JsonArray operations = requestBody.getJsonArray("Operations");
        if (operations.isEmpty()) {
            throw new IllegalArgumentException("Invalid Request Body");
        }

        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Entries are applied in order into one builder. Two operations on the same path leave the
        // later value, since JsonObjectBuilder.add replaces an existing name.
        for (JsonValue operationValue : operations) {
            if (!(operationValue instanceof JsonObject)) {
                throw new IllegalArgumentException("Invalid Request Body");
            }
            JsonObject operation = operationValue.asJsonObject();
            // Each entry needs exactly op, path and value, with op and path as strings. The value
            // is checked by addUpdateData, so a JSON null value fails its type checks.
            if (!OPERATION_FIELDS.equals(operation.keySet())
                    || !(operation.get("op") instanceof JsonString)
                    || !(operation.get("path") instanceof JsonString)) {
                throw new IllegalArgumentException("Invalid Request Body");
            }
            String op = operation.getString("op");
            // Only add and replace are allowed, and both simply set the field. For example,
            // {"op":"replace","path":"phoneNumber","value":"555-0100"} yields
            // {"PHONENUMBER":"555-0100"}, while op remove throws.
            if (!ALLOWED_OPERATION_TYPES.contains(op)) {
                throw new IllegalArgumentException("Invalid Request Body");
            }
            addUpdateData(builder, operation.getString("path"), operation.get("value"));
        }
        return builder.build();
    }

    // The scalar fields need a non-blank JSON string, and the list fields need a non-empty JSON
    // array. Any other field name throws, so unknown fields never reach updateUser.
    private static void addUpdateData(JsonObjectBuilder builder, String fieldName, JsonValue value) {
        switch (fieldName) {
            case "displayName", "phoneNumber" -> {
                if (!(value instanceof JsonString) || ((JsonString) value).getString().isBlank()) {
                    throw new IllegalArgumentException("Invalid Request Body");
                }
                builder.add(toInternalFieldName(fieldName), ((JsonString) value).getString());
            }
            case "photos", "phoneNumbers" -> {
                if (!(value instanceof JsonArray) || ((JsonArray) value).isEmpty()) {
                    throw new IllegalArgumentException("Invalid Request Body");
                }
                // Beyond being non-empty, the array goes through as sent; its elements are not
                // inspected here.
                builder.add(toInternalFieldName(fieldName), value);
            }
            default -> throw new IllegalArgumentException("Invalid Request Body");
        }
    }

    // Maps the four accepted client names to the upper-case keys of the update object; only names
    // already accepted by addUpdateData reach it.
    private static String toInternalFieldName(String fieldName) {
        return switch (fieldName) {
            case "displayName" -> "DISPLAY_NAME";
            case "phoneNumber" -> "PHONENUMBER";
            case "phoneNumbers" -> "PHONENUMBERS";
            case "photos" -> "PHOTOS";
            default -> throw new IllegalArgumentException("Invalid Request Body");
        };
    }

    // These are the op values accepted in an Operations entry.
    private static final Set<String> ALLOWED_OPERATION_TYPES = Set.of("add", "replace");
    // This is the exact key set each Operations entry must have. It is compared with Set.equals,
    // so key order does not matter and an extra or missing key fails.
    private static final Set<String> OPERATION_FIELDS = Set.of("op", "path", "value");
    private static final long serialVersionUID = -7147812646598104523L;
}
