/*
 * Serves panel requests on one project's AppCheck provider configuration. GET returns a single
 * provider chosen by query parameter, POST creates one from a JSON body, and DELETE is always
 * refused with 405. GET and POST first check the caller's role on the inherited project, needing
 * viewer to read and developer to create. They then delegate storage to one
 * AppCheckProviderManager that is built in the constructor over the injected connection and crypto
 * agent. Each handler turns the failures it catches into fixed status codes and fixed client
 * messages, so no exception text is sent back.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.appcheck.AppCheckMessages;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * GET/POST /_/baas-panel/appcheck/:project_id/providers
 * DELETE /_/baas-panel/appcheck/:project_id/providers -> 405
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/appcheck/:project_id/providers"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class AppCheckProviderServlet extends BAASOperationServlet {
    /**
     * Upper bound, 131072 bytes, passed to safeReadBody in doPost; a body reported as too large is
     * answered with 413.
     */
    static final int MAX_PROVIDER_BODY_BYTES = 128 * 1024;

    /**
     * The same key names the provider in the POST body and in the GET query string.
     */
    private static final String PROVIDER_ID = "providerId";
    /**
     * Accepted only as a GET query parameter, and only when providerId is absent; POST reads
     * providerId alone.
     */
    private static final String PROVIDER_ID_ALIAS = "provider_id";
    /**
     * Passed to checkBody before any field is read; "enforced" is deliberately not listed, so it
     * stays optional.
     */
    private static final String[] REQUIRED_PROVIDER_FIELDS = { PROVIDER_ID, "platform",
            "config", "provider" };

    /**
     * Shares the servlet's connection, so every read and write goes through the same database
     * session.
     */
    private final AppCheckProviderManager manager;
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    @Inject
    public AppCheckProviderServlet(final Log log, final Connection conn, final PathTemplates pathTemplates, final CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.manager = new AppCheckProviderManager(conn, crypto, log);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Viewer is enough to read; the check runs before the query string is even looked at.
        if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        String projectId = project.getProjectId();
        String providerId = getProviderId(req);
        // Neither providerId nor provider_id was given, so the store is never queried.
        if(providerId == null) {
            BAAS.Response.onError(resp, 400, "providerId query parameter is required");
            return;
        }
        try {
            AppCheckProvider provider = manager.getProvider(projectId, providerId);
            // An unknown id is not an exception; the manager signals it with null.
            if(provider == null) {
                BAAS.Response.onError(resp, 404, "Provider not found");
                return;
            }
            // The same panel JSON shape is returned by GET here and by a successful POST.
            JsonObject response = provider.toPanelJson();
            BAAS.Response.onSuccess(resp, response);
        } catch(AppCheckProviderManager.KeyStoreUnavailableException e) {
            BAAS.Response.onError(resp, 503, "Provider configuration store is temporarily unavailable");
        } catch(IllegalArgumentException e) {
            BAAS.Response.onError(resp, 400, "Invalid provider identifier");
        } catch(Exception e) {
            // Logs only the operation and reason codes, without the exception itself.
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_FETCH, AppCheckMessages.Reason.UNEXPECTED_ERROR));
            BAAS.Response.onError(resp, 500, "Failed to fetch AppCheck provider");
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Creating needs developer role, which is stricter than the viewer role GET asks for.
        if(!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        String projectId = project.getProjectId();
        try {
            JsonObject body = BAAS.Request.safeReadBody(req, MAX_PROVIDER_BODY_BYTES);
            // A missing required field throws IllegalArgumentException, which the handler below
            // turns into 400 "Invalid provider configuration".
            validateProviderRequestFields(body);
            String providerId = body.getString(PROVIDER_ID, null);
            String providerTypeStr = body.getString("provider", null);
            String platformStr = body.getString("platform", null);
            JsonObject config = body.getJsonObject("config");
            // May be null (absent, JSON null or not an array) or an empty list (only blank or
            // non-string entries); either is handed to createProvider unchanged.
            List<String> enforced = parseEnforced(body);

            // Use canonical fromString on the enums — no raw string comparison
            AppCheckProvider.ProviderType providerType = AppCheckProvider.ProviderType.fromString(providerTypeStr);
            AppCheckProvider.Platform platform = AppCheckProvider.Platform.fromString(platformStr);

            AppCheckProvider created = manager.createProvider(projectId, providerId, providerType, platform, config,
                    enforced);
            BAAS.Response.onSuccess(resp, created.toPanelJson());
        } catch(BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, 413, "Request body is too large");
        } catch(JsonException | IllegalStateException e) {
            BAAS.Response.onError(resp, 400, "Request body must be a JSON object");
        } catch(IllegalArgumentException e) {
            BAAS.Response.onError(resp, 400, "Invalid provider configuration");
        } catch(Exception e) {
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.PROVIDER_CREATE, AppCheckMessages.Reason.UNEXPECTED_ERROR));
            BAAS.Response.onError(resp, 500, "Failed to create AppCheck provider");
        }
    }

    @Override
    protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Always 405, whatever the caller's role or the request.
        BAAS.Response.onError(resp, 405, "Delete is not supported for AppCheck provider");
    }

    private String getProviderId(final HttpServletRequest req) {
        String id = req.getParameter(PROVIDER_ID);
        // Example: ?providerId=a&provider_id=b gives "a"; ?provider_id=b alone gives "b"; neither
        // gives null.
        return id != null ? id : req.getParameter(PROVIDER_ID_ALIAS);
    }

    private static void validateProviderRequestFields(final JsonObject body) {
        if(!BAAS.Request.checkBody(body, REQUIRED_PROVIDER_FIELDS)) {
            throw new IllegalArgumentException("Missing required fields: providerId, provider, platform, config");
        }
    }

    /**
     * Example: "enforced": ["a", " ", 3, "b"] gives ["a", "b"]; kept entries are not trimmed, so "
     * a " stays as it is.
     */
    private static List<String> parseEnforced(final JsonObject body) {
        if(body == null || !body.containsKey("enforced") || body.isNull("enforced")) {
            return null;
        }
        try {
            JsonArray arr = body.getJsonArray("enforced");
            if(arr == null) {
                return null;
            }
            List<String> enforced = new ArrayList<>();
            for(JsonValue v : arr) {
                if(v != null && v.getValueType() == JsonValue.ValueType.STRING) {
                    String s = ((JsonString) v).getString();
                    if(s != null && !s.isBlank()) {
                        enforced.add(s);
                    }
                }
            }
            return enforced;
        } catch(Exception e) {
            return null;
        }
    }
}
