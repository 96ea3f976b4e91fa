/*
 * Authenticates an HTTP request from headers set by an external single sign-on front end, giving
 * it the roles mapped for the schema the data source connects as. The schema header, after an
 * optional "SCHEMA:" prefix is removed and the value validated, must equal the data source's
 * schema. The validated principal header becomes the name of the returned principal. Roles come
 * from a per-target principal cache. Each rejection returns unknown and may log a reason code, and
 * the path-segment helpers decide which requests get that diagnostic, skipping sign-in paths and
 * static resources under an "_sdw" segment.
 */
package oracle.dbtools.rest.sso;

import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.SQLException;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RequestAuthenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.auth.external.ExternalSSODiagnostics;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.sso.cache.SSOPrincipalCache;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Implements both the request-based and the callback-only contract; the callback-only entry point
 * passes a null request and so always yields unknown.
 */
@Provides
@Priority(ring = 11, value = Integer.MIN_VALUE )
public class JDBCSingleSignOnAuthenticator implements RequestAuthenticator, Authenticator {
  private final Log log;
  private final JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas;
  private final SchemaConnectionFactory dataSourceTarget;
  private final SSOHeaderValidator validator;
  private final String principalHeaderName;
  private final String userHeaderName;
  private final SSOPrincipalCache ssoCache;
  private final RoleBasedPrincipals principals;
  /**
   * True only when the principal header name, the schema header name and the redirect URI are all
   * non-empty; otherwise every request is left unknown.
   */
  private final boolean authenticatorEnabled;
  private final boolean redirectConfigured;
  /**
   * A schema header longer than this is turned into an empty string before validation, so it is
   * rejected as invalid rather than compared.
   */
  private static final int MAX_SCHEMA_LENGTH = 2000;
  /**
   * Passed to Text.truncate as the cap on the audited principal name taken from the principal
   * header.
   */
  private static final int MAX_AUDITED_PRINCIPAL_BYTES = 64;
  private static final String SCHEMA_PREFIX = "SCHEMA:";
  
  @Inject
  JDBCSingleSignOnAuthenticator(Log log,
          JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas,
          @Optional SchemaConnectionFactory dataSourceTarget,
          SSOHeaderValidator headerValidator,
          SchemaCaches schemas,
          URLMappingTargetIdentifier schema,
          RoleBasedPrincipals principals,
          @Optional @Named("security.sso.principalHeader") String principalHeaderName,
          @Optional @Named("security.sso.usersHeader") String userHeaderName,
          @Optional @Named("security.sso.redirect") String redirectURI) {
    this.log = log;
    this.jdbcAuthenticatedSchemas = jdbcAuthenticatedSchemas;
    this.dataSourceTarget = dataSourceTarget;
    this.validator = headerValidator;
    // The cache is taken from the schema caches for the injected mapping target, so cached
    // principals are kept per that target.
    this.ssoCache = schemas.schemaCache(schema).ssoPrincipals();
    this.principals = principals;
    this.principalHeaderName = principalHeaderName;
    this.userHeaderName = userHeaderName;
    this.redirectConfigured = !NullOrEmpty.nullOrEmpty(redirectURI);
    // All or nothing: one missing setting disables this authenticator but still lets the
    // partial-configuration diagnostic fire.
    this.authenticatorEnabled = !NullOrEmpty.nullOrEmpty(principalHeaderName)
            && !NullOrEmpty.nullOrEmpty(userHeaderName)
            && redirectConfigured;
  }
  
  /*
   * Authenticate based on the configured SSO headers on the request. The schema
   * header provides the database schema, which must match the schema of the
   * connected data source; the principal header is used for auditing. The valid
   * return is a principal with the roles mapped for that schema, otherwise
   * unknown is returned.
   */
  @Override
  public AuthenticationResult authenticate(final CallbackHandler callbackHandler, HttpServletRequest request) {
    AuthenticationResult result = AuthenticationResult.unknown();
    
    // if request is null do not authenticate against the request env header
    if (request == null) {
      return result;
    }
    
    // if any required SSO properties are missing disable SSO (all or nothing approach)
    if (!authenticatorEnabled) {
      // Inside this branch, a true result means some settings are present but not all, which is
      // reported as a configuration failure instead of being silently ignored.
      if (ssoConfigurationPartiallyPresent()) {
        ExternalSSODiagnostics.authFailed(log,
                                          request,
                                          "EXT_SSO_AUTH_FAILED_MISSING_CONFIG",
                                          "principalHeaderConfigured", Boolean.toString(!NullOrEmpty.nullOrEmpty(principalHeaderName)),
                                          "schemaHeaderConfigured", Boolean.toString(!NullOrEmpty.nullOrEmpty(userHeaderName)),
                                          "redirectConfigured", Boolean.toString(redirectConfigured));
      }
      return result;
    }

    // Without a data source schema the header cannot be compared, so the request stays unknown; a
    // failure is logged only for schema-scoped paths with an "_sdw" segment.
    if (dataSourceTarget == null || dataSourceTarget.id() == null || dataSourceTarget.id().schema() == null) {
      if (schemaScopedDBActionsRequest(request)) {
        ExternalSSODiagnostics.authFailed(log, request, "EXT_SSO_AUTH_FAILED_NO_DATASOURCE_SCHEMA");
      }
      return result;
    }

    ExternalSSODiagnostics.markExternalSSO(request);
    
    String schemaHeaderValue = request.getHeader(userHeaderName); // Use as schema
    String principalHeaderValue = request.getHeader(principalHeaderName); // Use as env principal for auditing
    
    // All SSO Headers must be provided for this authentication to proceed
    if (NullOrEmpty.nullOrEmpty(principalHeaderValue)) {
      authFailedForDiagnosticRequest(log,
                                     request,
                                     "EXT_SSO_AUTH_FAILED_EMPTY_PRINCIPAL_HEADER",
                                     "principalHeaderPresent", Boolean.FALSE.toString(),
                                     "schemaHeaderPresent", Boolean.toString(!NullOrEmpty.nullOrEmpty(schemaHeaderValue)));
      return result;
    } else if (NullOrEmpty.nullOrEmpty(schemaHeaderValue)) {
      authFailedForDiagnosticRequest(log,
                                     request,
                                     "EXT_SSO_AUTH_FAILED_EMPTY_SCHEMA_HEADER",
                                     "principalHeaderPresent", Boolean.TRUE.toString(),
                                     "schemaHeaderPresent", Boolean.FALSE.toString());
      return result;
    }
    
    // Strip SCHEMA prefix and validate headers for malicious content
    String schemaWithoutPrefix = stripSchemaPrefix(schemaHeaderValue);
    String validatedName = validator.getValidatedValue(schemaWithoutPrefix);
    String validatedPrincipal = validator.getValidatedValue(principalHeaderValue);
    // Both values are validated first, and the principal is judged before the schema, so when both
    // fail the reason code names the principal.
    if (NullOrEmpty.nullOrEmpty(validatedPrincipal)) {
      authFailedForDiagnosticRequest(log,
                                     request,
                                     "EXT_SSO_AUTH_FAILED_INVALID_PRINCIPAL_HEADER",
                                     "principalHeaderPresent", Boolean.TRUE.toString(),
                                     "schemaHeaderPresent", Boolean.TRUE.toString());
      return result;
    }
    if (NullOrEmpty.nullOrEmpty(validatedName)) {
      authFailedForDiagnosticRequest(log,
                                     request,
                                     "EXT_SSO_AUTH_FAILED_INVALID_SCHEMA_HEADER",
                                     "principalHeaderPresent", Boolean.TRUE.toString(),
                                     "schemaHeaderPresent", Boolean.TRUE.toString());
      return result;
    }
    
    // Validated header value name request against the connected schema
    if (!dataSourceTarget.id().schema().equals(validatedName)) {
      authFailedForDiagnosticRequest(log,
                                     request,
                                     "EXT_SSO_AUTH_FAILED_SCHEMA_MISMATCH",
                                     "injectedSchema", validatedName,
                                     "dataSourceSchema", dataSourceTarget.id().schema());
      return result;
    }
    
    // Get role based principal for associated schema through the cache
    RoleBasedPrincipal principal = null;
    try {
      // getPrincipal checks the schema against the data source again and loads the roles through
      // the cache; a cached placeholder for a schema with no role mapping comes back as null.
      principal = ssoCache.getPrincipal(validatedName, callbackHandler, jdbcAuthenticatedSchemas, dataSourceTarget, principals);
    } catch (SQLException e) {
      // A database error during the role lookup is logged as a server failure and the request
      // stays unknown.
      ExternalSSODiagnostics.authServerFailed(log, request, "EXT_SSO_AUTH_FAILED_SQL_EXCEPTION");
      return result;
    } catch (UncheckedExecutionException f) {
      // Thrown when the cache loader fails while loading the principal; it is treated like the
      // database error.
      ExternalSSODiagnostics.authServerFailed(log, request, "EXT_SSO_AUTH_FAILED_CACHE_EXCEPTION");
      return result;
    }
    
    if (principal != null) {
      // Audit with caller-supplied environment principal, truncated to the audited length
      RoleBasedPrincipal auditedPrincipal = principals.builder(principal)
              .name(Text.truncate(validatedPrincipal, MAX_AUDITED_PRINCIPAL_BYTES))
              .build();
      result = AuthenticationResult.valid(auditedPrincipal);
    } else {
      // A null principal means the schema had no role mapping, so the request stays unknown.
      authFailedForDiagnosticRequest(log,
                                     request,
                                     "EXT_SSO_AUTH_FAILED_ROLE_MAPPING_NULL",
                                     "schema", validatedName);
    }
    
    return result;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
    return authenticate(callbackHandler, null);
  }
  
  // Strip Schema Prefix  
  private String stripSchemaPrefix(String schemaHeaderValue) {
    if (schemaHeaderValue != null) {
      // return empty string so the schema validation fails
      if (schemaHeaderValue.length() > MAX_SCHEMA_LENGTH) {
        return "";
      }
      return schemaHeaderValue.startsWith(SCHEMA_PREFIX) ? schemaHeaderValue.substring(SCHEMA_PREFIX.length()) : schemaHeaderValue;
    } else {
      return schemaHeaderValue;
    }
  }

  /**
   * Reached only while the authenticator is disabled, so any true result here means the
   * configuration is incomplete.
   */
  private boolean ssoConfigurationPartiallyPresent() {
    return !NullOrEmpty.nullOrEmpty(principalHeaderName)
            || !NullOrEmpty.nullOrEmpty(userHeaderName)
            || redirectConfigured;
  }

  private boolean schemaScopedDBActionsRequest(HttpServletRequest request) {
    return schemaScopedDBActionsSegments(request) != null;
  }

  /**
   * Reason codes are logged only for requests that are neither static "_sdw" resources nor sign-in
   * paths.
   */
  private void authFailedForDiagnosticRequest(Log log,
                                              HttpServletRequest request,
                                              String reasonCode,
                                              String... details) {
    if (diagnosticExternalSSORequest(request)) {
      ExternalSSODiagnostics.authFailed(log, request, reasonCode, details);
    }
  }

  private boolean diagnosticExternalSSORequest(HttpServletRequest request) {
    return !dbActionsStaticResourceRequest(request) && !signInRequest(request);
  }

  /**
   * With context "/ords", the URI "/ords/_sdw/app.js" gives segments "", "_sdw", "app.js";
   * "app.js" is not "_services", so this is a static resource. "/_sdw/_services/x" is not one, and
   * neither is a bare "/_sdw" with nothing after it.
   */
  private boolean dbActionsStaticResourceRequest(HttpServletRequest request) {
    String[] segments = normalizedSegments(request);
    if (segments == null) {
      return false;
    }

    int sdwSegment = dbActionsSDWSegment(segments);
    return sdwSegment >= 0
            && segments.length > sdwSegment + 1
            && !"_services".equals(segments[sdwSegment + 1]);
  }

  private int dbActionsSDWSegment(String[] segments) {
    int firstSegment = firstNonEmptySegment(segments);
    // The length check covers paths with only empty segments, where the index equals the array
    // length.
    if (firstSegment < segments.length && "_sdw".equals(segments[firstSegment])) {
      return firstSegment;
    }
    // Falls back to an "_sdw" that appears later in the path, behind a segment such as a schema
    // alias.
    return schemaScopedDBActionsSDWSegment(segments);
  }

  /**
   * Matches a segment equal to "sign-in" at any depth of the path.
   */
  private boolean signInRequest(HttpServletRequest request) {
    String[] segments = normalizedSegments(request);
    if (segments == null) {
      return false;
    }

    for (String segment : segments) {
      if ("sign-in".equals(segment)) {
        return true;
      }
    }
    return false;
  }

  private String[] schemaScopedDBActionsSegments(HttpServletRequest request) {
    String[] segments = normalizedSegments(request);
    if (segments == null) {
      return null;
    }

    int sdwSegment = schemaScopedDBActionsSDWSegment(segments);
    // The search starts after the first non-empty segment, so any match is above zero. For
    // example, "/hr/_sdw/" gives segments "", "hr", "_sdw"; the first non-empty is 1, and "_sdw"
    // at 2 follows "hr", which counts.
    return sdwSegment > 0 ? segments : null;
  }

  private String[] normalizedSegments(HttpServletRequest request) {
    if (request == null || NullOrEmpty.nullOrEmpty(request.getRequestURI())) {
      return null;
    }

    String requestPath = request.getRequestURI();
    String contextPath = request.getContextPath();
    // The context path is removed only at a segment boundary, so with context "/ords" a URI
    // "/ordsx/a" keeps its whole path.
    if (!NullOrEmpty.nullOrEmpty(contextPath)
            && requestPath.startsWith(contextPath)
            && (requestPath.length() == contextPath.length()
                || requestPath.charAt(contextPath.length()) == '/')) {
      requestPath = requestPath.substring(contextPath.length());
    }
    // A leading "/" yields an empty first element, and String.split drops trailing empty elements,
    // which is why callers skip leading empties.
    return requestPath.split("/");
  }

  private int schemaScopedDBActionsSDWSegment(String[] segments) {
    int firstSegment = firstNonEmptySegment(segments);
    for (int segment = firstSegment + 1; segment < segments.length; segment++) {
      // The preceding segment must not start with "_", so "/_x/_sdw" is not treated as
      // schema-scoped.
      if ("_sdw".equals(segments[segment]) && !segments[segment - 1].startsWith("_")) {
        return segment;
      }
    }
    return -1;
  }

  private int firstNonEmptySegment(String[] segments) {
    int firstSegment = 0;
    // Returns the array length when every segment is empty, e.g. for a URI equal to the context
    // path, which leaves one empty segment.
    while (firstSegment < segments.length && NullOrEmpty.nullOrEmpty(segments[firstSegment])) {
      firstSegment++;
    }
    return firstSegment;
  }
  
}
