/*
 * Checks a client's attestation token with the third-party verifier configured for a project and,
 * on success, answers with a newly minted attestation token. A request runs through these steps in
 * order. It reads a size-bounded body and requires attestationToken and action there, plus an
 * apiKey query parameter. It then resolves the provider key from the body and checks its platform
 * and appId against the active app registered under that apiKey. Next it loads the provider
 * configuration, checks that the provider is active and that a siteKey is present where one is
 * needed. Finally it builds the verifier for the provider type, verifies, and mints a token whose
 * scopes and lifetime come from the provider configuration. Helpers either write the error
 * themselves and return null, or throw exceptions that doPost maps to status codes.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.appcheck.AppCheckKeyUtils;
import oracle.dbtools.baas.appcheck.AppCheckMessages;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.appcheck.AttestationProvider;
import oracle.dbtools.baas.appcheck.AttestationResult;
import oracle.dbtools.baas.appcheck.AttestationTokenService;
import oracle.dbtools.baas.appcheck.HCaptchaAttestationProvider;
import oracle.dbtools.baas.appcheck.ReCaptchaEnterpriseAttestationProvider;
import oracle.dbtools.baas.appcheck.ReCaptchaV3AttestationProvider;
import oracle.dbtools.baas.appcheck.TurnstileAttestationProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * POST /_/baas-services/appcheck/:project_id/attest
 *
 * Verifies attestation tokens and mints attestation tokens.
 *
 * Response JSON schema:
 * {
 *   "attestToken": "<JWT>"
 * }
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/appcheck/:project_id/attest"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class AttestationServlet extends BAASOperationServlet {
    /** Default attestation token TTL in seconds (1 hour). */
    private static final int DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS = 3600;
    /**
     * Bodies over 8192 bytes are rejected with 413 before any field is parsed.
     */
    private static final int MAX_ATTESTATION_BODY_BYTES = 8192;

    /**
     * Used both to load the provider for verification and again when the success token is minted.
     */
    private final AppCheckProviderManager providerManager;
    private final AttestationTokenService tokenService;
    private final BAASHttpClients httpClients;

    /**
     * Derives the token scopes from the provider's enforced list,
     * trimmed and skipping blank entries.
     */
    private static Set<String> getScopesFromProvider(final AppCheckProvider providerConfig) {
        // A missing provider or missing enforced list yields an empty scope set instead of
        // failing; example: [" read ", "", "read"] gives {"read"}, since trimming collapses the
        // duplicates.
        if(providerConfig == null || providerConfig.getEnforced() == null) {
            return Set.of();
        }
        return providerConfig.getEnforced().stream()
                .filter(scope -> scope != null && !scope.isBlank())
                .map(String::trim)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Resolves the attestation token TTL from provider config.
     * Uses config.ttlSeconds if present and positive, otherwise falls back to default.
     */
    private static int getTokenTtlSeconds(final AppCheckProvider providerConfig) {
        if(providerConfig == null || providerConfig.getConfig() == null) {
            return DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS;
        }
        JsonObject cfg = providerConfig.getConfig();
        if(!cfg.containsKey("ttlSeconds") || cfg.isNull("ttlSeconds")) {
            return DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS;
        }
        // A non-numeric ttlSeconds also falls back through getInt's default; example: 900 gives
        // 900, while 0 or -5 give 3600.
        int ttl = cfg.getInt("ttlSeconds", DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS);
        return ttl > 0 ? ttl : DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS;
    }

    /**
     * The provider manager and the token service are both built over the same injected connection.
     */
    @Inject
    public AttestationServlet(final Log log, final Connection conn, final PathTemplates pathTemplates, final CryptoAgent crypto,
            final BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.providerManager = new AppCheckProviderManager(conn, crypto, log);
        this.tokenService = new AttestationTokenService(conn, log);
        this.httpClients = httpClients;
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        log.fine("AttestationServlet doPost");
        // Taken from the :project_id path parameter of the matched route.
        String projectId = getProjectId(req);
        try {
            JsonObject body;
            try {
                // Nested try so the 413 can carry the exception's own message, which the outer
                // handlers would not do.
                body = BAAS.Request.safeReadBody(req, MAX_ATTESTATION_BODY_BYTES);
            } catch(BAAS.Request.BodyTooLargeException e) {
                BAAS.Response.onError(resp, 413, e.getMessage());
                return;
            }

            // Provider key is sent under the "provider" field; it encodes platform and appId.
            String providerId = body.getString("provider", null);
            String attestationToken = body.getString("attestationToken", null);
            String action = body.getString("action", null);
            JsonObject deviceInfo = body.getJsonObject("deviceInfo");
            String siteKey = body.getString("siteKey", null);
            // The API key comes from the query string, not the body, and doubles as the app id in
            // the lookup.
            String apiKey = req.getParameter("apiKey");

            // Missing fields are reported with 400 before the API key is checked, so a request
            // lacking both gets 400, not 401.
            if(attestationToken == null || action == null) {
                BAAS.Response.onError(resp, 400, "Missing required fields: attestationToken, action");
                return;
            }
            if(apiKey == null || apiKey.isBlank()) {
                BAAS.Response.onError(resp, 401, "Incorrect API key");
                return;
            }

            // A null result means resolveProviderSelection has already written the error response.
            ProviderSelection selection = resolveProviderSelection(projectId, apiKey, providerId, resp);
            if(selection == null) {
                return;
            }
            String canonicalProviderId = selection.providerKey;

            // Looked up by the canonical key, not by the raw value the client sent.
            AppCheckProvider providerConfig = providerManager.getProvider(projectId, canonicalProviderId);
            if(providerConfig == null) {
                BAAS.Response.onError(resp, 404, "Provider not found");
                return;
            }
            if(!providerConfig.isActive()) {
                BAAS.Response.onError(resp, 403, "Provider is disabled");
                return;
            }
            // Only the HCAPTCHA and RECAPTCHA_ENTERPRISE types demand a siteKey; for the others a
            // missing one is allowed.
            if(requiresSiteKey(providerConfig) && (siteKey == null || siteKey.isBlank())) {
                BAAS.Response.onError(resp, 400, "Missing required field: siteKey");
                return;
            }

            AttestationProvider attestationProvider = createAttestationProvider(providerConfig, resp);
            if(attestationProvider == null) {
                // error already written
                return;
            }
            // The top-level siteKey reaches the verifier inside deviceInfo, not as a separate
            // argument.
            AttestationResult result = attestationProvider.verify(attestationToken, action, withSiteKey(deviceInfo, siteKey));
            if(result.isAllow()) {
                JsonObject response = createSuccessResponse(projectId, canonicalProviderId, result);
                BAAS.Response.onSuccess(resp, response);
            } else {
                // Uses the verifier's own message when it gives one, otherwise a generic one, both
                // with status 403.
                BAAS.Response.onError(resp, 403, result.getErrorMessage() == null ? "Attestation verification failed" : result.getErrorMessage());
            }
        } catch(AppCheckProviderManager.KeyStoreUnavailableException e) {
            BAAS.Response.onError(resp, 503, "Provider configuration store is temporarily unavailable");
        } catch(IllegalArgumentException e) {
            BAAS.Response.onError(resp, 400, "Invalid provider identifier");
        } catch(RequestValidationException e) {
            // Sends the status and client message carried by the exception.
            BAAS.Response.onError(resp, e.statusCode, e.clientMessage);
        } catch(TokenMintingException e) {
            // Minting failures were already logged inside createSuccessResponse, so only the
            // response is written here.
            BAAS.Response.onError(resp, 500, "Token generation failed");
        } catch(Exception e) {
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.ATTESTATION, AppCheckMessages.Reason.UNEXPECTED_ERROR));
            BAAS.Response.onError(resp, 500, "Attestation verification failed");
        }
    }

    private AttestationProvider createAttestationProvider(final AppCheckProvider providerConfig, final HttpServletResponse resp)
            throws Exception {
        // Each supported type gets its own verifier over the same config, log and shared HTTP
        // clients; any other type writes 400 and returns null.
        switch(providerConfig.getProviderType()) {
            case RECAPTCHA_V3: return new ReCaptchaV3AttestationProvider(providerConfig, log, httpClients);
            case TURNSTILE: return new TurnstileAttestationProvider(providerConfig, log, httpClients);
            case HCAPTCHA: return new HCaptchaAttestationProvider(providerConfig, log, httpClients);
            case RECAPTCHA_ENTERPRISE: return new ReCaptchaEnterpriseAttestationProvider(providerConfig, log, httpClients);
            default:
                BAAS.Response.onError(resp, 400, "Unsupported provider type");
                return null;
        }
    }

    private JsonObject createSuccessResponse(final String projectId, final String providerId, final AttestationResult result) {
        try {
            // Reads the provider again to work out scopes and lifetime; any failure from here to
            // the build, including this read, becomes a TokenMintingException and a 500.
            AppCheckProvider providerConfig = providerManager.getProvider(projectId, providerId);
            Set<String> scopes = getScopesFromProvider(providerConfig);
            int ttlSeconds = getTokenTtlSeconds(providerConfig);
            // Audience is the project ID
            String audience = projectId;
            String token = tokenService.mintToken(audience, providerId, result, providerId, scopes, ttlSeconds);
            return Json.createObjectBuilder().add("attestToken", token).build();
        } catch(Exception e) {
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.TOKEN_MINT, AppCheckMessages.Reason.TOKEN_MINT_FAILED));
            throw new TokenMintingException(e);
        }
    }

    private String getProjectId(final HttpServletRequest req) {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        // Reads the id straight from the route match rather than from the request body.
        return matched.parameters().get("project_id");
    }

    /**
     * If a non-blank top-level siteKey is provided, merge it into deviceInfo as {@code siteKey};
     * return the original deviceInfo otherwise.
     */
    private static JsonObject withSiteKey(final JsonObject deviceInfo, final String siteKey) {
        // Example: deviceInfo {"os":"x","siteKey":"old"} with siteKey "new" gives
        // {"os":"x","siteKey":"new"}, since the later add replaces the copied value; a null
        // deviceInfo gives just {"siteKey":"new"}.
        if(siteKey == null || siteKey.isBlank()) {
            return deviceInfo;
        }
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if(deviceInfo != null) {
            for(String key : deviceInfo.keySet()) {
                builder.add(key, deviceInfo.get(key));
            }
        }
        builder.add("siteKey", siteKey);
        return builder.build();
    }

    private static boolean requiresSiteKey(final AppCheckProvider providerConfig) {
        // A null config counts as not requiring a siteKey.
        return providerConfig != null && (providerConfig.getProviderType() == AppCheckProvider.ProviderType.HCAPTCHA
                || providerConfig.getProviderType() == AppCheckProvider.ProviderType.RECAPTCHA_ENTERPRISE);
    }

    /**
     * Holds the canonical provider key that resolveProviderSelection has checked; a null selection
     * means failure instead.
     */
    private static final class ProviderSelection {
        private final String providerKey;

        private ProviderSelection(final String providerKey) {
            this.providerKey = providerKey;
        }
    }

    /**
     * Checked exception carrying the HTTP status and the exact text sent to the client, the same
     * text as the exception message.
     */
    private static final class RequestValidationException extends Exception {
        private final int statusCode;
        private final String clientMessage;

        private RequestValidationException(final int statusCode, final String message) {
            super(message);
            this.statusCode = statusCode;
            this.clientMessage = message;
        }
    }

    /**
     * Unchecked so it can leave createSuccessResponse without a throws clause and be told apart
     * from other failures in doPost.
     */
    private static final class TokenMintingException extends RuntimeException {
        TokenMintingException(final Throwable cause) {
            super(cause);
        }
    }

    // Resolves the provider key from the body and checks its platform and appId against the app
    // registered for the apiKey; writes the error response and returns null on failure.
    private ProviderSelection resolveProviderSelection(final String projectId, final String apiKey, final String providerIdFromBody,
            final HttpServletResponse resp) throws Exception {
        String appPlatform;
        try {
            // The app lookup runs first, so an unknown or inactive apiKey gets 401 even when the
            // provider field is missing.
            appPlatform = fetchPlatformForApp(projectId, apiKey);
        } catch(RequestValidationException e) {
            BAAS.Response.onError(resp, e.statusCode, e.clientMessage);
            return null;
        }
        if(providerIdFromBody != null && !providerIdFromBody.isBlank()) {
            String providerKey = AppCheckKeyUtils.canonicalizeProviderKey(providerIdFromBody);
            // The platform encoded in the provider key must equal the normalized app_type of the
            // app; otherwise 400.
            if(!appPlatform.equals(AppCheckKeyUtils.platformFromProviderKey(providerKey))) {
                BAAS.Response.onError(resp, 400, "provider platform mismatch for app");
                return null;
            }
            // The appId in the provider key is compared with the apiKey ignoring case; a mismatch
            // is 403, not 400.
            if(!apiKey.equalsIgnoreCase(AppCheckKeyUtils.appIdFromProviderKey(providerKey))) {
                BAAS.Response.onError(resp, 403, "provider appId does not match apiKey");
                return null;
            }
            return new ProviderSelection(providerKey);
        }
        // A missing or blank provider field is reached only after the apiKey has matched an active
        // app.
        BAAS.Response.onError(resp, 400, "Missing required field: provider");
        return null;
    }

    private String fetchPlatformForApp(final String projectId, final String apiKey) throws RequestValidationException {
        // Matches only active apps of this project whose app_id equals the API key.
        final String sql = "select app_type from baas_application_metadata where project_id = ? and app_id = ? and active = 1";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, projectId);
            statement.setString(2, apiKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                // No matching row means the key is unknown, inactive or belongs to another
                // project, so 401.
                if (!resultSet.next()) {
                    throw new RequestValidationException(401, "Incorrect API key");
                }
                // Only the first row is read; its value is normalized the same way as provider
                // keys are.
                return AppCheckKeyUtils.normalizePlatform(resultSet.getString(1));
            }
        } catch (SQLException e) {
            log.warning(AppCheckMessages.logMessage(AppCheckMessages.Operation.APP_PLATFORM_LOOKUP, AppCheckMessages.Reason.DATABASE_ERROR));
            // Database failures are logged and reported as 500 without the SQL details.
            throw new RequestValidationException(500, "Failed to resolve app platform");
        } catch (IllegalArgumentException e) {
            // A stored app_type that normalizePlatform rejects is reported as 400.
            throw new RequestValidationException(400, "Invalid app platform");
        }
    }

}
