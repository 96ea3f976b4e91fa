/*
 * Supplies configuration values and secrets from an instance configuration fetched over signed
 * HTTP, layered with local overrides. The public constructors find a service base URI, build the
 * content URL for one config OCID, and create a client whose requests pass through the signing
 * filter. They then load the configuration once through a cache whose loader runs a GET, reads the
 * body, rejects non-2xx statuses and validates the JSON. The global section, plus an "ocid" entry,
 * is merged with the overrides, and every lookup method delegates to that merged result. Callers
 * can detect changes with a conditional GET carrying the cached ETag, then reload through
 * getLatestInstanceConfiguration.
 */
package oracle.dbtools.conf.oci;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.databasetools.DatabaseToolsClient;
import com.oracle.bmc.http.client.HttpClient;
import com.oracle.bmc.http.client.HttpRequest;
import com.oracle.bmc.http.client.HttpResponse;
import com.oracle.bmc.http.client.Method;
import com.oracle.bmc.http.client.jersey.JerseyHttpProvider;
import com.oracle.bmc.http.signing.RequestSigningFilter;
import com.oracle.bmc.util.internal.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.HasOverrides;
import oracle.dbtools.conf.oci.mappers.ConfigurationMapperUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.ocs.configuration.OCIConfig;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.OrdsConfigurationFactory;
import oracle.dbtools.ocs.configuration.ValidationResult;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This class provides a Secure Configuration backed by the OCIConfigurationService accessed via an
 * Http client with signed requests.
 */
public class OCIConfiguration implements SecureConfiguration, HasOverrides {

  /**
   * Its base URI is the complete content URL, so requests are created without adding any path. It
   * is null for instances made by the protected constructor.
   */
  private final HttpClient client;

  /**
   * Only the CONFIG_ID key is ever used, so the cache holds at most one entry even though its
   * bound is 10.
   */
  private final LoadingCache<String, OrdsConfig> configCache;
  /**
   * Merged global configuration plus overrides. All property, password and secret lookups read
   * from here.
   */
  private final SecureConfiguration conf;

  private final String configOCID;

  private final URI configurationTargetUri;

  private final Log log;

  private final SecureConfiguration overrides;

  private static final String CONFIG_ID = "OCI_Config";

  /**
   * Joined before the config OCID by resolveConfigurationTargetUri, with DBTOOLS_API_CONTENT_PATH
   * after it.
   */
  private static final String DBTOOLS_API_BASE_PATH = "/20230222/databaseToolsDatabaseApiGatewayConfigs/";

  private static final String DBTOOLS_API_CONTENT_PATH = "/content";

  public OCIConfiguration(
      Log log,
      SecureConfiguration overrides,
      RequestSigningFilter requestSigningFilter,
      URI uri,
      String configOCID
  ) throws IOException {
    // With no auth provider the SDK endpoint lookup yields null, so a null uri makes construction
    // fail with IllegalStateException.
    this(log, overrides, requestSigningFilter, (AbstractAuthenticationDetailsProvider) null, uri, configOCID);
  }

  /**
   * Wraps an already built configuration without HTTP access. The client and cache stay null, so
   * only methods that delegate to conf or return overrides are usable on such instances.
   */
  protected OCIConfiguration(
      Log log,
      SecureConfiguration overrides,
      SecureConfiguration conf
  ) {
    this.log = Objects.requireNonNull(log, "Log cannot be null");
    this.overrides =
        Objects.requireNonNull(overrides, "Overrides SecureConfiguration cannot be null");
    this.conf = Objects.requireNonNull(conf, "SecureConfiguration cannot be null");
    this.client = null;
    this.configCache = null;
    this.configOCID = null;
    this.configurationTargetUri = null;
  }


  public OCIConfiguration(
      Log log,
      SecureConfiguration overrides,
      RequestSigningFilter requestSigningFilter,
      AbstractAuthenticationDetailsProvider authProvider,
      URI uri,
      String configOCID
  ) throws IOException {
    this.log = Objects.requireNonNull(log, "Log cannot be null");;
    this.overrides = Objects.requireNonNull(overrides, "Overrides SecureConfiguration cannot be null");

    // Checked here because resolveConfigurationServiceBaseUri returns before its own check
    // whenever an explicit uri is given.
    if (requestSigningFilter == null) {
      throw new IllegalArgumentException("RequestSigningFilter cannot be null");
    }

    URI baseUri = resolveConfigurationServiceBaseUri(log, uri, requestSigningFilter, authProvider);
    URI targetUri = resolveConfigurationTargetUri(log, baseUri, configOCID);
    // Every request passes through the signing filter. Because the base URI is the full target, a
    // bare createRequest reaches the content endpoint.
    HttpClient client = JerseyHttpProvider.getInstance()
        .newBuilder()
        .registerRequestInterceptor(
            1000,
            requestSigningFilter
        )
        .baseUri(targetUri)
        .build();

    OCIConfiguration.OCIConfigurationLoader loader = new OCIConfiguration.OCIConfigurationLoader();

    this.client = client;
    this.configCache = Caffeine.newBuilder()
        .maximumSize(10)
        .build(loader);
    this.configOCID = configOCID;
    this.configurationTargetUri = targetUri;

    OrdsConfig loadedInstanceConfig;
    try {
      // The eager load makes construction fail fast. Exceptions thrown by the loader surface from
      // the cache as runtime exceptions, which is why only RuntimeException is caught.
      loadedInstanceConfig = configCache.get(CONFIG_ID);
    }
    catch (RuntimeException e) {
      // unwrapCause walks to the deepest cause, so an IOException from handleErrorResponse or
      // parseInstanceConfiguration is rethrown unchanged. Any other cause is reported through
      // cannotLoadConfiguration.
      Throwable cause = unwrapCause(e);
      if (cause instanceof IOException ioException) {
        throw ioException;
      }
      throw OCIConfigurationErrors.cannotLoadConfiguration(
          configurationTargetUri,
          configOCID,
          cause
      );
    }
    if (loadedInstanceConfig == null) {
      throw OCIConfigurationErrors.cannotLoadConfiguration(
          configurationTargetUri,
          configOCID,
          null
      );
    }
    log.info("OCI instance configuration has been successfully read.");
    // Only the global section feeds the property lookups, and the "ocid" key exposes the
    // configured OCID alongside the mapped values.
    ConfigurationMap.Builder globalConfiguration = ConfigurationMapperUtil.map(loadedInstanceConfig.getGlobal())
        .add("ocid", configOCID);
    this.conf = ConfigurationMapperUtil.addOverridesConf(globalConfiguration, overrides);
  }

  /**
   * Precedence: an explicit URI wins, then the endpoint reported by the SDK client. If neither is
   * available, IllegalStateException is thrown. The signing filter is checked only when the
   * explicit URI is absent.
   */
  static URI resolveConfigurationServiceBaseUri(
      Log log,
      URI configuredUri,
      RequestSigningFilter requestSigningFilter,
      AbstractAuthenticationDetailsProvider authProvider
  ) {
    if (configuredUri != null) {
      log.info("Using OCI configuration service endpoint override from config.url: " + configuredUri);
      return configuredUri;
    }

    if (requestSigningFilter == null) {
      throw new IllegalArgumentException("RequestSigningFilter cannot be null");
    }

    URI sdkEndpoint = resolveDbToolsEndpointFromSdk(log, authProvider);
    if (sdkEndpoint != null) {
      log.info("Using OCI configuration service endpoint from OCI SDK: " + sdkEndpoint);
      return sdkEndpoint;
    }

    log.severe("Missing OCI configuration service endpoint: config.url not set and OCI SDK endpoint is unavailable.");
    throw new IllegalStateException("Missing OCI configuration service endpoint: config.url not set and OCI SDK endpoint is unavailable");
  }

  /**
   * A DatabaseToolsClient is built from the auth provider only to read its endpoint. A null
   * provider, a blank endpoint or any runtime failure all yield null; failures are logged at fine
   * level.
   */
  private static URI resolveDbToolsEndpointFromSdk(
      Log log,
      AbstractAuthenticationDetailsProvider authProvider
  ) {
    try {
      if (authProvider == null) {
        return null;
      }

      DatabaseToolsClient databaseToolsClient = DatabaseToolsClient.builder().build(authProvider);

      String endpoint = databaseToolsClient.getEndpoint();
      return StringUtils.isBlank(endpoint) ? null : URI.create(endpoint);
    }
    catch (RuntimeException e) {
      log.fine("Unable to resolve DatabaseTools endpoint from OCI SDK: " + e.getMessage());
      return null;
    }
  }

  /**
   * Exactly one trailing slash is removed before the paths are appended. For example, base "b/"
   * and OCID "x" give "b" + DBTOOLS_API_BASE_PATH + "x" + "/content", so no double slash appears.
   */
  static URI resolveConfigurationTargetUri(Log log, URI baseUri, String configOCID) {
    if (baseUri == null) {
      throw new IllegalArgumentException("Configuration service base URI cannot be null");
    }

    if (configOCID == null || configOCID.isBlank()) {
      throw new IllegalArgumentException("Config OCID cannot be null/blank");
    }

    final String normalizedBase = baseUri.toString().endsWith("/")
        ? baseUri.toString().substring(0, baseUri.toString().length() - 1)
        : baseUri.toString();
    final String targetUrl = normalizedBase + DBTOOLS_API_BASE_PATH + configOCID + DBTOOLS_API_CONTENT_PATH;

    return URI.create(targetUrl);

  }

  /**
   * Equality uses overrides and the merged conf only. Two instances pointing at different OCIDs
   * are equal if their mapped values match.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    final OCIConfiguration other = (OCIConfiguration) obj;
    return Objects.equals(this.overrides, other.overrides)
        && Objects.equals(this.conf, other.conf);
  }

  @Override
  public String get(String name) {
    return conf.get(name);
  }

  @Override
  public String get(String name, String defaultValue) {
    return conf.get(name, defaultValue);
  }

  /**
   * Returns the cached entry, or runs the loader on a miss. Loader failures surface as runtime
   * exceptions from the cache.
   */
  public OrdsConfig getInstanceConfiguration() {
    return configCache.get(CONFIG_ID);
  }

  /**
   * Gets the latest instance configuration.
   *
   * If in previous attempts the configuration was already retrieved and has not changed, the response
   * is returned from the cache. Otherwise, it is fetched from the server and then stored in the cache.
   *
   * @return the latest instance configuration.
   */
  public OrdsConfig getLatestInstanceConfiguration() {
    // isStale may itself trigger a load on a cold cache. After invalidation, the following get
    // performs a full unconditional GET and stores the new ETag.
    if (isStale()) {
      configCache.invalidate(CONFIG_ID);
    }

    return getInstanceConfiguration();
  }

  @Override
  public String getPassword(String name) {
    return conf.getPassword(name);
  }

  @Override
  public TextSecret getSecret(String name) {
    return conf.getSecret(name);
  }

  @Override
  public TextOrTextSecret getTextOrTextSecret(String name) {
    return conf.getTextOrTextSecret(name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(overrides, conf);
  }

  /**
   * Sends a GET with If-None-Match set to the cached ETag. It returns false when nothing is
   * cached, the ETag is blank, the thread is interrupted or the request fails, so errors never
   * force a reload.
   */
  public boolean isStale() {
    final OrdsConfig instanceConfiguration = getInstanceConfiguration();

    if (instanceConfiguration == null) {
      return false;
    }

    final String currentEtag = instanceConfiguration.getEtag();
    if (currentEtag == null || currentEtag.isBlank()) {
      return false;
    }

    try {
      final HttpRequest request = client.createRequest(Method.GET)
          .header("Accept", "application/json")
          .header("if-none-match", currentEtag);

      // Blocks until the response arrives. The finally block below closes the response whether or
      // not the status check succeeds.
      final HttpResponse response = request.execute().toCompletableFuture().get();

      try {
        return isStaleResponse(response.status(), currentEtag, response.header("ETag"));
      }
      finally {
        response.close();
      }
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
    catch (ExecutionException e) {
      return false;
    }
  }

  /**
   * Worked cases: (304, "a", "b") gives false; (200, "a", "b") gives true; (200, "a", "a") gives
   * false; (200, "a", null) gives false; (500, "a", "b") gives false.
   */
  static boolean isStaleResponse(int status, String currentEtag, String responseEtag) {
    // 304 means "the configuration has not changed"
    if (status == 304 || currentEtag == null || currentEtag.isBlank()) {
      return false;
    }

    if (status < 200 || status >= 300) {
      return false;
    }

    // Only treat as stale when ETag is present and differs from the current one.
    return responseEtag != null && !responseEtag.equals(currentEtag);
  }

  @Override
  public SecureConfiguration overrides() {
    return overrides;
  }

  @Override
  public Iterable<String> propertyNames() {
    return conf.propertyNames();
  }

  @Override
  public Map<String, TextOrTextSecret> toMap() {
    return conf.toMap();
  }

  /**
   * Non-static so it can use the outer client, target URI and OCID. The body is read before the
   * status check so error reports can include it.
   */
  class OCIConfigurationLoader implements CacheLoader<String, OrdsConfig> {

    @Override
    public OrdsConfig load(String key) throws Exception {
      final HttpRequest request = client.createRequest(Method.GET)
          .header("Accept", "application/json");

      final HttpResponse response = request.execute().toCompletableFuture().get();

      final String responseBody = readResponseBody(response);
      handleErrorResponse(response, responseBody);

      return parseInstanceConfiguration(response, responseBody);
    }
  }

  /**
   * Decodes the body as UTF-8 and joins the lines without separators, which drops newlines but
   * keeps the JSON content. The try-with-resources closes the stream.
   */
  private static String readResponseBody(HttpResponse response) throws Exception {
    final StringBuilder jsonBody = new StringBuilder();

    final InputStream responseBody = response.streamBody().toCompletableFuture().get();
    try (BufferedReader bufferedReader = new BufferedReader(
        new InputStreamReader(responseBody, StandardCharsets.UTF_8))) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        jsonBody.append(line);
      }
    }

    return jsonBody.toString();
  }

  /**
   * Any non-2xx status becomes an exception carrying the status, the opc-request-id header and the
   * body.
   */
  private void handleErrorResponse(HttpResponse response, String responseBody) throws IOException {
    if (response.status() >= 200 && response.status() < 300) {
      return;
    }

    throw OCIConfigurationErrors.dataPlaneRequestFailed(
        configurationTargetUri,
        configOCID,
        response.status(),
        response.header("opc-request-id"),
        responseBody
    );
  }

  /**
   * Validation errors are logged but are fatal only when the result is not an OrdsConfig or has no
   * global section. The response ETag is stored on the config for later isStale checks.
   */
  private OrdsConfig parseInstanceConfiguration(HttpResponse response, String responseBody) throws IOException {
    // Validate and map the JSON responseBody to the instance configuration
    final ValidationResult instanceConfigValidationResult =
        OrdsConfigurationFactory.createOrdsConfiguration(responseBody, true);

    logValidationErrors(instanceConfigValidationResult);

    final OCIConfig config = instanceConfigValidationResult.getConfig();
    if (config instanceof OrdsConfig ordsConfig && ordsConfig.getGlobal() != null) {
      ordsConfig.setEtag(response.header("ETag"));
      return ordsConfig;
    }

    throw OCIConfigurationErrors.invalidInstanceConfiguration(
        configurationTargetUri,
        configOCID,
        instanceConfigValidationResult.getErrors(),
        responseBody
    );
  }

  /**
   * Logs a summary line, then each validation error at severe level. Nothing is logged when the
   * error list is empty.
   */
  private void logValidationErrors(ValidationResult instanceConfigValidationResult) {
    if (!instanceConfigValidationResult.getErrors().isEmpty()) {
      log.severe("Validation errors occurred while loading instance configuration");
      instanceConfigValidationResult.getErrors().forEach(log::severe);
    }
  }

  /**
   * Follows the cause chain to its last element. The self-reference check stops a throwable that
   * names itself as its cause from looping forever.
   */
  private static Throwable unwrapCause(Throwable throwable) {
    Throwable current = throwable;
    while (current.getCause() != null && current.getCause() != current) {
      current = current.getCause();
    }
    return current;
  }
}
