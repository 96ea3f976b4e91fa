/*
 * Enforces AppCheck attestation on BaaS service calls in stages. A non-blank apiKey is always
 * required, then the request URI selects a scope (auth, database or storage), and routes with no
 * scope pass at that point. For scoped routes the api key must match an active app of the project;
 * only web apps resolve a provider, and checking stops unless that provider is active and enforces
 * the scope. Then the X-BAAS-AppCheck token must validate, name the project as audience, carry the
 * same canonical provider key and list the scope. Each failure becomes a BAASVerifier.Exception
 * with status 400, 401, 403, 500 or 503.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.baas.appcheck.AppCheckKeyUtils;
import oracle.dbtools.baas.appcheck.AppCheckMessages;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.appcheck.AttestationTokenService;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies AppCheck tokens for BaaS service routes using project-scoped enforcement.
 */
@Provides
public class BAASAppCheckVerifier implements BAASVerifier {
  private static final String APP_CHECK_HEADER = "X-BAAS-AppCheck";

  private static final String API_KEY_PARAM = "apiKey";
  private static final String SCOPE_CLAIM = "scope";

  /**
   * Matched with contains rather than as a prefix, so the segment may appear anywhere in the URI;
   * the trailing slash keeps the oci route from matching oci-objs, though both give the storage
   * scope.
   */
  private static final String ROUTE_IDM = "/_/baas-services/idm/";
  private static final String ROUTE_DATABASE = "/_/baas-services/database/";
  private static final String ROUTE_DBFS = "/_/baas-services/dbfs/";
  private static final String ROUTE_OCI = "/_/baas-services/oci/";
  private static final String ROUTE_OCI_OBJS = "/_/baas-services/oci-objs/";
  private static final String ROUTE_STORAGE = "/_/baas-services/storage/";

  private final Connection conn;
  private final CryptoAgent crypto;
  private final Log log;
  private final AttestationTokenService tokenService;
  private final AppCheckProviderManager providerManager;

  @Inject
  public BAASAppCheckVerifier(Connection conn, Log log, CryptoAgent crypto) {
    this.conn = conn;
    this.log = log;
    this.crypto = crypto;
    // Both helpers are built from the same injected connection, so token validation and provider
    // lookups run on it.
    this.tokenService = new AttestationTokenService(conn, log);
    this.providerManager = new AppCheckProviderManager(conn, crypto, log);
  }

  @Override
  public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
    String apiKey = req.getParameter(API_KEY_PARAM);
    if (apiKey == null || apiKey.isBlank()) {
      throw new BAASVerifier.Exception(401, "Incorrect API key");
    }

    String requiredScope = requiredScopeForRequest(req);
    // Routes outside the mapped service paths need only the api key: no database lookup and no
    // token check happens.
    if (requiredScope == null || requiredScope.isBlank()) {
      return;
    }

    BAAS.Project project = BAAS.Project.from(req);
    if (project == null) {
      throw new BAASVerifier.Exception(400, "Invalid project_id in request path");
    }
    String projectId = project.getProjectId();

    // Throws 401 when no active app with this key exists in the project, before any provider is
    // considered.
    String appPlatform = fetchPlatformForApp(projectId, apiKey);
    ProviderResolution resolution = resolveProviderForRequest(projectId, apiKey, appPlatform, requiredScope, req);
    String expectedProviderKey = resolution.providerKey;
    AppCheckProvider provider = resolution.provider;
    // A missing provider (which covers every non-web platform), an inactive one, or one that does
    // not enforce this scope lets the request through without a token.
    if (provider == null || !provider.isActive() || !providerEnforcesScope(provider, requiredScope)) {
      return;
    }

    String appCheckToken = req.getHeader(APP_CHECK_HEADER);
    if (appCheckToken == null || appCheckToken.isBlank()) {
      throw new BAASVerifier.Exception(401, "Missing X-BAAS-AppCheck");
    }

    JsonObject payload;
    try {
      // Any RuntimeException from validation, whatever its cause, is reported as the same 401.
      payload = tokenService.validateToken(appCheckToken);
    } catch (RuntimeException e) {
      throw new BAASVerifier.Exception(401, "Invalid X-BAAS-AppCheck");
    }

    String aud = payload.getString("aud", null);
    // The audience must equal the project id exactly; a token minted for another project, or with
    // no aud claim, gets 403.
    if (aud == null || !aud.equals(projectId)) {
      throw new BAASVerifier.Exception(403, "AppCheck audience mismatch");
    }

    // A token without a provider claim is canonicalized as an empty string; if canonicalization
    // rejects the value, the result is 403 rather than 400.
    String tokenProviderKey = payload.getString("provider", "");
    String canonicalTokenProviderKey;
    try {
      canonicalTokenProviderKey = AppCheckKeyUtils.canonicalizeProviderKey(tokenProviderKey);
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(403, "Invalid AppCheck token key");
    }
    // The canonical token key must equal the key that resolveProviderForRequest derived from this
    // request's platform and api key.
    if (!expectedProviderKey.equals(canonicalTokenProviderKey)) {
      throw new BAASVerifier.Exception(403, "AppCheck key mismatch");
    }

    if (!hasScope(payload, requiredScope)) {
      throw new BAASVerifier.Exception(403, "AppCheck scope missing");
    }
  }

  /**
   * Only the web platform leads to a provider; any other platform yields an empty resolution,
   * which verify treats as not enforced. An IllegalArgumentException while building the key
   * becomes 400.
   */
  private ProviderResolution resolveProviderForRequest(String projectId, String apiKey, String appPlatform, String requiredScope,
      HttpServletRequest req) throws BAASVerifier.Exception {
    if (!AppCheckProvider.Platform.WEB.getValue().equals(appPlatform)) {
      return new ProviderResolution(null, null);
    }

    try {
      String providerKey = AppCheckKeyUtils.providerKeyFor(appPlatform, apiKey);
      AppCheckProvider provider = fetchProvider(projectId, providerKey);
      return new ProviderResolution(providerKey, provider);
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(400, "Invalid provider identifier");
    }
  }

  /**
   * Maps failures in the provider manager to statuses: an unavailable key store gives 503, a bad
   * identifier gives 400, and any other runtime error is logged and gives 500. The narrower
   * catches come first so the RuntimeException clause does not absorb them.
   */
  private AppCheckProvider fetchProvider(String projectId, String providerKey) throws BAASVerifier.Exception {
    try {
      return providerManager.getProvider(projectId, providerKey);
    } catch (AppCheckProviderManager.KeyStoreUnavailableException e) {
      throw new BAASVerifier.Exception(503, "Provider configuration store is temporarily unavailable");
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(400, "Invalid provider identifier");
    } catch (RuntimeException e) {
      log.warning(AppCheckMessages.logMessage(
          AppCheckMessages.Operation.PROVIDER_FETCH,
          AppCheckMessages.Reason.UNEXPECTED_ERROR));
      throw new BAASVerifier.Exception(500, "Failed to fetch AppCheck provider");
    }
  }

  /**
   * Finds the app whose app_id equals the api key, restricted to active apps of the project, and
   * reads only the first row. The type is trimmed and lower-cased and null becomes empty, so " Web
   * " becomes "web" before the platform comparison.
   */
  private String fetchPlatformForApp(String projectId, String apiKey) throws BAASVerifier.Exception {
    String sql = "select app_type from baas_application_metadata where project_id = ? and app_id = ? and active = 1";
    try (PreparedStatement statement = conn.prepareStatement(sql)) {
      statement.setString(1, projectId);
      statement.setString(2, apiKey);
      try (ResultSet resultSet = statement.executeQuery()) {
        if (!resultSet.next()) {
          throw new BAASVerifier.Exception(401, "Incorrect API key");
        }
        String appType = resultSet.getString(1);
        return appType == null ? "" : appType.trim().toLowerCase();
      }
    } catch (SQLException e) {
      log.warning(AppCheckMessages.logMessage(
          AppCheckMessages.Operation.APP_PLATFORM_LOOKUP,
          AppCheckMessages.Reason.DATABASE_ERROR));
      throw new BAASVerifier.Exception(500, "Failed to resolve app platform");
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(400, "Invalid app platform");
    }
  }

  /**
   * Returns null when the URI is null or not mapped, which verify treats as nothing to enforce.
   * For example, a URI containing "/_/baas-services/database/items" yields "baas-database", and
   * idm is tested before database.
   */
  static String requiredScopeForRequest(HttpServletRequest req) {
    String uri = req.getRequestURI();
    if (uri == null) {
      return null;
    }
    if (uri.contains(ROUTE_IDM)) {
      return "baas-auth";
    }
    if (uri.contains(ROUTE_DATABASE)) {
      return "baas-database";
    }
    if (uri.contains(ROUTE_DBFS) || uri.contains(ROUTE_OCI) || uri.contains(ROUTE_OCI_OBJS) || uri.contains(ROUTE_STORAGE)) {
      return "baas-storage";
    }
    return null;
  }

  private static boolean providerEnforcesScope(AppCheckProvider provider, String requiredScope) {
    return provider != null && provider.isEnforcedFor(requiredScope);
  }

  /**
   * The scope claim must be a JSON string; an array, a number or null fails. The string is split
   * on whitespace and matched exactly and case-sensitively. For example, "baas-auth baas-storage"
   * satisfies "baas-storage" on the second part.
   */
  private static boolean hasScope(JsonObject payload, String requiredScope) {
    if (payload == null || requiredScope == null || requiredScope.isBlank()) {
      return false;
    }
    if (!payload.containsKey(SCOPE_CLAIM) || payload.isNull(SCOPE_CLAIM)) {
      return false;
    }
    JsonValue v = payload.get(SCOPE_CLAIM);
    if (v.getValueType() != JsonValue.ValueType.STRING) {
      return false;
    }
    String scopeStr = payload.getString(SCOPE_CLAIM, "");
    for (String part : scopeStr.split("\\s+")) {
      if (requiredScope.equals(part)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pairs the derived provider key with the provider fetched for it; both are null for non-web
   * apps.
   */
  private static final class ProviderResolution {
    private final String providerKey;
    private final AppCheckProvider provider;

    private ProviderResolution(String providerKey, AppCheckProvider provider) {
      this.providerKey = providerKey;
      this.provider = provider;
    }
  }
}
