/*
 * Builds JSON discovery documents for OAuth clients: protected-resource metadata for a requested
 * path, and authorization-server metadata for an issuer path. Both start by resolving a trusted
 * host URL from the request and the global "security.host.headers" setting. At any failed step
 * they return null, which callers get instead of a document. Protected-resource requests first try
 * the /mcp case from global settings, then resolve the path through
 * WellKnownProtectedResourceResolver, filter by route authentication schemes and rejected token or
 * PAR paths, and take an external authorization server from pool configuration or the schema's JWT
 * profile view. Issuer requests map a synthetic GET under the servlet context through tenant
 * mappings and answer only when the resulting public context path equals the requested issuer
 * path.
 */
package oracle.dbtools.standalone;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.auth.settings.JWTProfileMode;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SharedApplicationContextReference;
import oracle.dbtools.http.auth.TrustedHostUrl;
import oracle.dbtools.http.auth.TrustedHostUrlResolver;
import oracle.dbtools.http.dispatch.HasRouteAuthenticationSchemes;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;

class WellKnownMetadataService {
    private final Log log;
    private final ServletContextHandler ordsContext;
    /**
     * Built once in the constructor; it maps a request path to a mapping, dispatch score,
     * constraint and synthetic request.
     */
    private final WellKnownProtectedResourceResolver resolver;

    /**
     * Three shapes of the same profile query, widest first; jwtProfileRow tries them in this order
     * and uses the first one the schema accepts.
     */
    private static final String USER_JWT_PROFILE_WITH_AUTH_SERVER_AND_ROLE =
            "select issuer, audience, jwk_url, role_claim_name, authorization_server_url\n" +
                    "  from ords_metadata.user_ords_jwt_profile\n";

    private static final String USER_JWT_PROFILE_WITH_ROLE =
            "select issuer, audience, jwk_url, role_claim_name\n" +
                    "  from ords_metadata.user_ords_jwt_profile\n";

    private static final String USER_JWT_PROFILE =
            "select issuer, audience, jwk_url\n" +
                    "  from ords_metadata.user_ords_jwt_profile\n";
    /**
     * The only PKCE challenge method advertised in authorization-server metadata.
     */
    private static final String CODE_CHALLENGE_METHOD_S256 = "S256";
    /**
     * Privileges whose names start with this prefix do not count as bearer-protected when no role
     * claim is configured.
     */
    private static final String SYNTHETIC_DIRECT_PRIVILEGE_PREFIX = "oracle.dbtools.privilege.";
    /**
     * Read from the mapping target's configuration; only the exact text "true" in any letter case
     * enables implicit grant.
     */
    private static final String IMPLICIT_GRANT_ENABLED = "security.oauth.implicitGrantEnabled";
    /**
     * Token and pushed-authorization-request paths that must never be described as protected
     * resources, checked against the resolver's relative path.
     */
    private static final String OAUTH_TOKEN_PATH = "/oauth/token";
    private static final String OAUTH2_TOKEN_PATH = "/oauth2/token";
    private static final String PAR_PATH = "/_/par";
    private static final String PAR_PATH_PREFIX = "/_/par/";

    WellKnownMetadataService(Log log, ServletContextHandler ordsContext) {
        // A null probe makes the resolver use its own default dispatch.
        this(log, ordsContext, null);
    }

    WellKnownMetadataService(Log log,
                             ServletContextHandler ordsContext,
                             WellKnownProtectedResourceResolver.DispatchProbe dispatchProbe) {
        this.log = log;
        this.ordsContext = ordsContext;
        this.resolver = dispatchProbe == null
                ? new WellKnownProtectedResourceResolver(log, ordsContext)
                : new WellKnownProtectedResourceResolver(log, ordsContext, dispatchProbe);
    }

    /**
     * Each check below can end the method with null, and that null is the only signal the caller
     * gets. The /mcp path is answered from global settings alone, before any route dispatch. For
     * other paths the route must accept bearer tokens, the path must not be a token or PAR
     * endpoint, and a MetadataState must resolve. The result holds "resource",
     * "bearer_methods_supported" and, when any were found, "authorization_servers".
     */
    JsonObject protectedResourceMetadata(HttpServletRequest request, String resourcePath) {
        final TrustedHostUrl trustedHostUrl = resolveTrustedHostUrl(request);
        if (trustedHostUrl == null) {
            return null;
        }

        final JsonObject mcpMetadata = mcpProtectedResourceMetadata(trustedHostUrl, resourcePath);
        if (mcpMetadata != null) {
            return mcpMetadata;
        }

        final WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved =
                resolver.resolve(request, resourcePath);
        // Routes that list only non-bearer schemes get no metadata; routes without a scheme list
        // pass.
        if (resolved == null || !routeAllowsProtectedResourceDiscovery(resolved.dispatchScore())) {
            return null;
        }
        if (isRejectedProtectedResourcePath(resolved.relativePath())) {
            return null;
        }

        final MetadataState metadataState = resolveMetadataState(resolved);
        if (metadataState == null) {
            return null;
        }

        // Insertion order keeps the internal server ahead of the external one and drops the second
        // entry when both URLs are equal.
        final LinkedHashSet<String> authorizationServers = new LinkedHashSet<>();
        final String publicContextPath = canonicalPath(resolved.publicContextPath());
        final String internalAuthorizationServer = trustedHostUrl.absoluteUrl(publicContextPath, null);
        if (hasInternalAuthorizationServer(resolved.mapping(), publicContextPath) &&
                !shouldUseExternalOnlyAuthorizationServer(
                        resolved.dispatchScore(), metadataState.externalAuthorizationServer())) {
            authorizationServers.add(internalAuthorizationServer);
        }
        if (metadataState.externalAuthorizationServer() != null) {
            authorizationServers.add(metadataState.externalAuthorizationServer());
        }
        // Only DIRECT mappings may return metadata with no authorization servers; any other
        // mapping with an empty set gets null.
        if (authorizationServers.isEmpty() && !canOmitAuthorizationServers(resolved)) {
            return null;
        }

        // The resource URL uses the synthetic request's path with exactly one leading slash, plus
        // the original query string.
        final String resource = trustedHostUrl.absoluteUrl(
                "/" + trimLeadingSlash(resolved.syntheticRequest().getRequestURI()),
                request.getQueryString());
        final JsonObjectBuilder json = Json.createObjectBuilder()
                .add("resource", resource)
                .add("bearer_methods_supported", Json.createArrayBuilder().add("header"));
        if (!authorizationServers.isEmpty()) {
            json.add("authorization_servers", toJsonArray(authorizationServers));
        }
        return json.build();
    }

    /**
     * Needs the /mcp path, the MCP feature flag, and a non-blank issuer, audience and JWK URL in
     * global settings; otherwise null, and the caller falls through to normal resolution. The
     * resource is always the host URL of "/mcp", whatever trailing slash the request had.
     */
    private JsonObject mcpProtectedResourceMetadata(TrustedHostUrl trustedHostUrl, String resourcePath) {
        if (!isMcpProtectedResourcePath(resourcePath)) {
            return null;
        }

        final SecureConfiguration globalSettings = globalSettings();
        if (globalSettings == null ||
                !mcpFeatureEnabled(globalSettings) ||
                !configured(globalSettings.get("mcp.security.jwt.profile.issuer")) ||
                !configured(globalSettings.get("mcp.security.jwt.profile.audience")) ||
                !configured(globalSettings.get("mcp.security.jwt.profile.jwk.url"))) {
            return null;
        }

        final JsonObjectBuilder json = Json.createObjectBuilder()
                .add("resource", trustedHostUrl.absoluteUrl("/mcp", null))
                .add("bearer_methods_supported", Json.createArrayBuilder().add("header"))
                .add("resource_name", "ORDS MCP Server");

        // A fixed scope is advertised only when no role claim name is set, so role-based setups
        // list no scopes.
        if (!configured(globalSettings.get("mcp.security.jwt.profile.role.claim.name"))) {
            json.add("scopes_supported", Json.createArrayBuilder()
                    .add("urn:oracle:dbtools:ords:mcpserver:all"));
        }

        final String authorizationServer =
                globalSettings.get("mcp.security.jwt.profile.authorization.server.url");
        // A blank or absent server URL leaves "authorization_servers" out entirely.
        if (configured(authorizationServer)) {
            json.add("authorization_servers", Json.createArrayBuilder().add(authorizationServer));
        }
        return json.build();
    }

    JsonObject authorizationServerMetadata(HttpServletRequest request, String issuerPath) {
        if (issuerPath.endsWith("/")) {
            return null;
        }

        final TrustedHostUrl trustedHostUrl = resolveTrustedHostUrl(request);
        if (trustedHostUrl == null) {
            return null;
        }

        final ResolvedIssuer resolved = resolveIssuer(trustedHostUrl, trimLeadingSlash(issuerPath));
        if (resolved == null) {
            return null;
        }

        final String issuer = trustedHostUrl.absoluteUrl(canonicalPath(resolved.publicContextPath()), null);
        final JsonArrayBuilder responseTypesSupported = Json.createArrayBuilder().add("code");
        final JsonArrayBuilder grantTypesSupported = Json.createArrayBuilder()
                .add("authorization_code")
                .add("client_credentials")
                .add("refresh_token");

        // Adds "token" and "implicit" to the base lists only when the mapping target enables
        // implicit grant.
        if (implicitGrantEnabled(resolved.mapping())) {
            responseTypesSupported.add("token");
            grantTypesSupported.add("implicit");
        }

        return Json.createObjectBuilder()
                .add("issuer", issuer)
                .add("authorization_endpoint", issuer + "/oauth/auth")
                .add("token_endpoint", issuer + "/oauth/token")
                .add("revocation_endpoint", issuer + "/oauth/reset")
                .add("response_types_supported", responseTypesSupported)
                .add("grant_types_supported", grantTypesSupported)
                .add("code_challenge_methods_supported", Json.createArrayBuilder().add(CODE_CHALLENGE_METHOD_S256))
                .add("token_endpoint_auth_methods_supported", Json.createArrayBuilder()
                        .add("client_secret_basic")
                        .add("none"))
                .build();
    }

    /**
     * Null for a missing mapping or target, which makes the caller return no metadata. DIRECT
     * mappings are judged from pool settings and the route's constraint alone; all others open a
     * database connection.
     */
    private MetadataState resolveMetadataState(WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
        if (resolved.mapping() == null || resolved.mapping().target() == null) {
            return null;
        }
        return SchemaType.DIRECT.equals(resolved.mapping().id().schemaType())
                ? resolveDirectMetadataState(resolved)
                : resolveDatabaseMetadataState(resolved);
    }

    private MetadataState resolveDatabaseMetadataState(
            WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
        final SecureConfiguration targetConfiguration = resolved.mapping().target().conf();
        // The pool profile is read before connecting, as POOL mode needs it.
        final PoolJWTProfile targetJwtProfile = poolJwtProfile(targetConfiguration);

        // The connection is closed when the block ends; a null connection means no metadata.
        try (Connection connection = resolved.mapping().target().getConnection()) {
            if (connection == null) {
                return null;
            }

            // The schema profile is queried in every mode, so a failing query also ends POOL and
            // DISABLED lookups through the catch below.
            final JWTProfileRow jwtProfile = jwtProfileRow(connection);
            final String profileModeValue = targetConfiguration.get("security.jwt.profile.mode");
            // With no mode configured the default from AuthSettings applies.
            final JWTProfileMode profileMode = profileModeValue != null
                    ? JWTProfileMode.fromValue(profileModeValue)
                    : AuthSettings.DEFAULT_JWT_PROFILE_MODE;

            final String externalAuthorizationServer;
            switch (profileMode) {
                case SCHEMA:
                    // A schema profile with no row, or one read from an older shape, gives no
                    // external server.
                    externalAuthorizationServer = jwtProfile != null ? jwtProfile.authorizationServerUrl() : null;
                    break;
                case POOL:
                    // The pool's server URL counts only when issuer, audience and JWK URL are all
                    // set.
                    externalAuthorizationServer = targetJwtProfile.isConfigured()
                            ? targetJwtProfile.authorizationServerUrl()
                            : null;
                    break;
                case DISABLED:
                    externalAuthorizationServer = null;
                    break;
                default:
                    // A mode outside these three throws an Error, which the catch below does not
                    // handle since it catches only SQLException and RuntimeException.
                    throw new IncompatibleClassChangeError();
            }

            return new MetadataState(externalAuthorizationServer);
        } catch (SQLException | RuntimeException e) {
            // Database and runtime failures are logged and turned into null, so discovery answers
            // "no document" instead of failing the request.
            log.warning("Could not resolve well-known metadata: %s".formatted(e.getMessage()));
            return null;
        }
    }

    /**
     * A DIRECT mapping has metadata only with a complete pool profile and a bearer-protected
     * constraint; its external server may still be null, which canOmitAuthorizationServers then
     * allows.
     */
    private MetadataState resolveDirectMetadataState(
            WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
        final SecureConfiguration targetConfiguration = resolved.mapping().target().conf();
        final PoolJWTProfile targetJwtProfile = poolJwtProfile(targetConfiguration);
        if (targetJwtProfile.isConfigured() &&
                isDirectBearerProtected(resolved.authorizationConstraint(), targetJwtProfile.roleClaimName())) {
            return new MetadataState(targetJwtProfile.authorizationServerUrl());
        }
        return null;
    }

    /**
     * Dereferences the mapping without a null check; callers reach it only after
     * resolveMetadataState has confirmed the mapping exists.
     */
    private boolean canOmitAuthorizationServers(WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
        return resolved != null && SchemaType.DIRECT.equals(resolved.mapping().id().schemaType());
    }

    /**
     * Examples: "/oauth/token" and "/oauth/token/" are rejected, "/oauth/token/x" is not; "/_/par"
     * and anything under "/_/par/" are rejected.
     */
    private boolean isRejectedProtectedResourcePath(String relativePath) {
        return isExactOrTrailingSlash(relativePath, OAUTH_TOKEN_PATH)
                || isExactOrTrailingSlash(relativePath, OAUTH2_TOKEN_PATH)
                || PAR_PATH.equals(relativePath)
                || relativePath.startsWith(PAR_PATH_PREFIX);
    }

    private boolean isExactOrTrailingSlash(String actualPath, String canonicalPath) {
        return canonicalPath.equals(actualPath) || (canonicalPath + "/").equals(actualPath);
    }

    /**
     * Only the first row is read and further rows are ignored; an empty result gives null. Columns
     * missing from the older shapes come back null.
     */
    private JWTProfileRow jwtProfileRow(Connection connection) throws SQLException {
        // Try auth server first, role claim second, and legacy columns last.
        try (PreparedStatement ps = connection.prepareStatement(USER_JWT_PROFILE_WITH_AUTH_SERVER_AND_ROLE);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return new JWTProfileRow(
                        rs.getString("issuer"),
                        rs.getString("audience"),
                        rs.getString("jwk_url"),
                        rs.getString("role_claim_name"),
                        rs.getString("authorization_server_url"));
            }
            return null;
        } catch (SQLException e) {
            // ORA-00904 (invalid column) or ORA-00942 (missing view): fall back to an older shape
            if (e.getErrorCode() != 904 && e.getErrorCode() != 942) {
                // Errors other than the two fallback codes reach resolveDatabaseMetadataState,
                // which logs them.
                throw e;
            }

            try (PreparedStatement ps = connection.prepareStatement(USER_JWT_PROFILE_WITH_ROLE);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new JWTProfileRow(
                            rs.getString("issuer"),
                            rs.getString("audience"),
                            rs.getString("jwk_url"),
                            rs.getString("role_claim_name"),
                            null);
                }
                return null;
            } catch (SQLException inner) {
                if (inner.getErrorCode() != 904 && inner.getErrorCode() != 942) {
                    throw inner;
                }

                // The oldest shape is the last try; any SQLException here propagates.
                try (PreparedStatement ps = connection.prepareStatement(USER_JWT_PROFILE);
                     ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new JWTProfileRow(
                                rs.getString("issuer"),
                                rs.getString("audience"),
                                rs.getString("jwk_url"),
                                null,
                                null);
                    }
                    return null;
                }
            }
        }
    }

    /**
     * A null configuration yields an empty profile whose isConfigured is false; otherwise the five
     * security.jwt.profile keys are read as they stand.
     */
    static PoolJWTProfile poolJwtProfile(SecureConfiguration configuration) {
        if (configuration == null) {
            return PoolJWTProfile.empty();
        }

        return new PoolJWTProfile(
                configuration.get("security.jwt.profile.issuer"),
                configuration.get("security.jwt.profile.audience"),
                configuration.get("security.jwt.profile.jwk.url"),
                configuration.get("security.jwt.profile.role.claim.name"),
                configuration.get("security.jwt.profile.authorization.server.url"));
    }

    /**
     * Builds a synthetic GET for the issuer path, finds its tenant and database mapping, and
     * resolves the schema mapping. It accepts the result only when the public context path equals
     * the requested path. Example: "ords/hr" resolving to context path "/ords/hr" passes;
     * resolving to "/ords" fails.
     */
    private ResolvedIssuer resolveIssuer(TrustedHostUrl trustedHostUrl, String issuerPath) {
        final ApplicationContext applicationContext = applicationContext();
        if (applicationContext == null) {
            return null;
        }

        final Services services = applicationContext.services();
        final TypeQualifier<TenantMappings> tenantMappingsType =
                TypeQualifier.provides(TenantMappings.class);
        // Without a TenantMappings provider there is no way to map the issuer, so discovery is
        // skipped.
        if (!services.canProvide(tenantMappingsType)) {
            return null;
        }

        final HttpServletRequest syntheticRequest = syntheticIssuerRequest(trustedHostUrl, issuerPath);
        if (syntheticRequest == null) {
            return null;
        }

        final TenantMappings tenantMappings = services.acquire(TenantMappings.class);
        if (tenantMappings == null) {
            return null;
        }

        try {
            final Optional<TenantMapping> tenantMapping =
                    tenantMappings.mapping(tenantMappings.id(syntheticRequest), true);
            // Only database-backed tenant mappings can name a schema issuer.
            if (tenantMapping.isEmpty() || !(tenantMapping.get() instanceof DatabaseTenantMappingBase dbMapping)) {
                return null;
            }

            final DatabaseTenantMappingBase.ResolvedDatabaseRequest resolvedRequest =
                    dbMapping.resolveRequest(syntheticRequest);
            if (resolvedRequest == null || resolvedRequest.mapping() == null || resolvedRequest.request() == null) {
                return null;
            }

            final DatabaseURLMapping resolvedMapping = WellKnownProtectedResourceResolver
                    .schemaResolvedMapping(resolvedRequest.mapping(), resolvedRequest.request());
            if (resolvedMapping == null || resolvedMapping.target() == null) {
                return null;
            }

            // When resolution moved from a mapping without a schema to one with a schema, the
            // request is rewritten through the resolved mapper so its context path includes the
            // schema.
            final HttpServletRequest resolvedIssuerRequest =
                    requiresIssuerRemap(resolvedRequest.mapping(), resolvedMapping)
                            ? resolvedMapping.mapper().modified(resolvedRequest.request())
                            : resolvedRequest.request();

            // Both sides lose one trailing slash before comparing, so "/ords/hr/" and "/ords/hr"
            // match.
            final String publicContextPath = canonicalPath(resolvedIssuerRequest.getContextPath());
            final String requestedIssuerPath = canonicalPath("/" + trimLeadingSlash(issuerPath));
            // An empty context path has no schema segment to act as an issuer.
            if (publicContextPath == null || publicContextPath.isEmpty()) {
                return null;
            }
            if (!publicContextPath.equals(requestedIssuerPath)) {
                return null;
            }
            // Also requires an ORDS-enabled schema type, which the protected-resource check does
            // not.
            if (!hasOrdsManagedAuthorizationIssuer(resolvedMapping, publicContextPath)) {
                return null;
            }

            return new ResolvedIssuer(publicContextPath, resolvedMapping);
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures while mapping are logged and treated as no issuer.
            log.warning("Could not resolve authorization server route: %s".formatted(e.getMessage()));
            return null;
        }
    }

    /**
     * True only for two distinct mappings that both have ids, where the first has no schema and
     * the second does.
     */
    private boolean requiresIssuerRemap(DatabaseURLMapping initialMapping, DatabaseURLMapping resolvedMapping) {
        if (initialMapping == null || resolvedMapping == null || initialMapping == resolvedMapping) {
            return false;
        }
        if (initialMapping.id() == null || resolvedMapping.id() == null) {
            return false;
        }
        return initialMapping.id().schema() == null && resolvedMapping.id().schema() != null;
    }

    /**
     * Splits the issuer path into the servlet context and a path info ending in a slash. Example:
     * context "/ords", issuer "ords/hr" becomes "/ords/hr/", which starts with "/ords/", so path
     * info is "/hr/" on base URL "…/ords". With context "/", the whole normalized path is the path
     * info. A path outside the context gives null.
     */
    private HttpServletRequest syntheticIssuerRequest(TrustedHostUrl trustedHostUrl, String issuerPath) {
        final String contextPath = ordsContextPath();
        if (contextPath == null) {
            return null;
        }

        String normalizedIssuerPath = "/" + trimLeadingSlash(issuerPath);
        if (!normalizedIssuerPath.endsWith("/")) {
            normalizedIssuerPath = normalizedIssuerPath + "/";
        }

        final String pathInfo;
        if ("/".equals(contextPath)) {
            pathInfo = normalizedIssuerPath;
        } else if (normalizedIssuerPath.equals(contextPath)) {
            pathInfo = "/";
        } else if (normalizedIssuerPath.startsWith(contextPath + "/")) {
            pathInfo = normalizedIssuerPath.substring(contextPath.length());
        } else {
            return null;
        }

        final URI base = URI.create(trustedHostUrl.absoluteUrl("/".equals(contextPath) ? "/" : contextPath, null));
        return new SyntheticRequest("GET", base, pathInfo, StreamCopy.emptyStream(), new String[0]);
    }

    /**
     * Allows discovery when the dispatch score carries no scheme list, when the list is null or
     * empty, or when any entry is ANY or BEARER.
     */
    private boolean routeAllowsProtectedResourceDiscovery(Object dispatchScore) {
        if (!(dispatchScore instanceof HasRouteAuthenticationSchemes)) {
            return true;
        }

        final List<HTTPAuthenticationScheme> authSchemes =
                ((HasRouteAuthenticationSchemes) dispatchScore).authenticationSchemes();
        if (NullOrEmpty.nullOrEmpty(authSchemes)) {
            return true;
        }

        for (HTTPAuthenticationScheme authScheme : authSchemes) {
            if (HTTPAuthenticationScheme.ANY.equals(authScheme) || HTTPAuthenticationScheme.BEARER.equals(authScheme)) {
                return true;
            }

        }
        return false;
    }

    /**
     * True only when an external server exists and every listed scheme is BEARER. Example:
     * [BEARER] gives true, so the internal issuer is dropped; [BEARER, ANY] gives false.
     */
    private boolean shouldUseExternalOnlyAuthorizationServer(Object dispatchScore,
            String externalAuthorizationServer) {
        if (externalAuthorizationServer == null || !(dispatchScore instanceof HasRouteAuthenticationSchemes)) {
            return false;
        }

        final List<HTTPAuthenticationScheme> authSchemes =
                ((HasRouteAuthenticationSchemes) dispatchScore).authenticationSchemes();
        return !NullOrEmpty.nullOrEmpty(authSchemes) && authSchemes.stream().allMatch(HTTPAuthenticationScheme.BEARER::equals);
    }

    /**
     * Only privilege constraints count. With a role claim, a privilege with no roles, or with any
     * role other than the one excluded literal, is bearer-protected; one listing only that role is
     * not. Without a role claim, the privilege name decides.
     */
    private boolean isDirectBearerProtected(AuthorizationConstraint constraint, String roleClaimName) {
        if (constraint instanceof PrivilegeConstraint) {
            final PrivilegeConstraint privilege = (PrivilegeConstraint) constraint;
            final List<String> roles = roles(privilege.roles());
            if (roleClaimName != null) {
                return roles.isEmpty() || roles.stream().anyMatch(role -> !"SQL Developer".equals(role));
            }
            return !isSyntheticPrivilegeName(privilege.name());
        }
        return false;
    }

    /**
     * Requires a mapping with a target, a path that is not the servlet context root, a schema type
     * other than DIRECT, and a named schema.
     */
    private boolean hasInternalAuthorizationServer(DatabaseURLMapping mapping, String publicContextPath) {
        if (mapping == null || mapping.target() == null || publicContextPath == null) {
            return false;
        }
        if (publicContextPath.equals(canonicalPath(ordsContextPath()))) {
            return false; // the ORDS context root itself is not an authorization server
        }
        if (SchemaType.DIRECT.equals(mapping.id().schemaType())) {
            return false;
        }
        return mapping.id().schema() != null;
    }

    private boolean hasOrdsManagedAuthorizationIssuer(DatabaseURLMapping mapping, String publicContextPath) {
        return hasInternalAuthorizationServer(mapping, publicContextPath)
                && mapping.id().schemaType().isOrdsEnabled();
    }

    /**
     * A missing target, configuration or key reads as false.
     */
    private boolean implicitGrantEnabled(DatabaseURLMapping mapping) {
        if (mapping == null || mapping.target() == null) {
            return false;
        }
        final SecureConfiguration configuration = mapping.target().conf();
        return Boolean.parseBoolean(configurationValue(configuration, IMPLICIT_GRANT_ENABLED));
    }

    /**
     * An empty context path is reported as "/" so the path logic can compare with it; null means
     * no servlet context is attached.
     */
    private String ordsContextPath() {
        if (ordsContext == null) {
            return null;
        }
        final String contextPath = ordsContext.getContextPath();
        return contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
    }

    /**
     * Removes at most one trailing slash and leaves "/" alone. Examples: "/a/" gives "/a", "/a//"
     * gives "/a/".
     */
    private String canonicalPath(String path) {
        if (path == null) {
            return null;
        }
        if ("/".equals(path)) {
            return path;
        }
        return path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1)
                : path;
    }

    private boolean isSyntheticPrivilegeName(String privilegeName) {
        return privilegeName != null && privilegeName.startsWith(SYNTHETIC_DIRECT_PRIVILEGE_PREFIX);
    }

    /**
     * Looks first for the application context attribute. If that is missing it falls back to the
     * injectable-instances attribute and its shared reference. Any missing piece gives null.
     */
    private ApplicationContext applicationContext() {
        if (ordsContext == null || ordsContext.getServletContext() == null) {
            return null;
        }

        final Object context = ordsContext.getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (context instanceof ApplicationContext) {
            return (ApplicationContext) context;
        }

        final Object explicit = ordsContext.getServletContext().getAttribute("application.context.injectable.instances");
        if (!(explicit instanceof Instances)) {
            return null;
        }

        final InstanceProvider<SharedApplicationContextReference> provider =
                ((Instances) explicit).select(SharedApplicationContextReference.class);
        if (!provider.isAvailable()) {
            return null;
        }

        final SharedApplicationContextReference reference = provider.get();
        return reference == null ? null : reference.get();
    }

    /**
     * Without global settings the resolver receives null trusted hosts; its null result stops both
     * public methods.
     */
    private TrustedHostUrl resolveTrustedHostUrl(HttpServletRequest request) {
        final SecureConfiguration globalSettings = globalSettings();
        final String trustedHosts = globalSettings == null ? null : globalSettings.get("security.host.headers");
        return new TrustedHostUrlResolver(trustedHosts).resolve(request);
    }

    /**
     * Strips at most one leading slash; the value must be non-null.
     */
    private String trimLeadingSlash(String value) {
        return value.startsWith("/") ? value.substring(1) : value;
    }

    /**
     * Null entries are skipped.
     */
    private JsonArrayBuilder toJsonArray(Iterable<String> values) {
        final JsonArrayBuilder array = Json.createArrayBuilder();
        for (String value : values) {
            if (value != null) {
                array.add(value);
            }
        }
        return array;
    }

    /**
     * Blank strings count as not configured, unlike PoolJWTProfile.isConfigured, which checks only
     * for null.
     */
    private boolean configured(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Example: "mcp/" becomes "/mcp/" and then "/mcp", which matches; "/mcp/x" does not.
     */
    private boolean isMcpProtectedResourcePath(String resourcePath) {
        return "/mcp".equals(canonicalPath("/" + trimLeadingSlash(resourcePath)));
    }

    /**
     * Read on every call; read failures are logged and reported as null.
     */
    private SecureConfiguration globalSettings() {
        final ApplicationContext applicationContext = applicationContext();
        if (applicationContext == null) {
            return null;
        }

        final Services services = applicationContext.services();
        if (services == null) {
            return null;
        }

        final ConfigurationContext configurationContext = services.acquire(ConfigurationContext.class);
        if (configurationContext == null) {
            return null;
        }

        try {
            return configurationContext.globalSettings();
        } catch (IOException e) {
            log.warning("Could not read global settings: %s".formatted(e.getMessage()));
            return null;
        }
    }

    /**
     * A servlet init parameter, when present, overrides the global setting. Example: init "false"
     * with global "true" disables the feature.
     */
    private boolean mcpFeatureEnabled(SecureConfiguration globalSettings) {
        if (ordsContext != null) {
            final String servletSetting = ordsContext.getInitParameter("feature.mcp");
            if (servletSetting != null) {
                return Boolean.parseBoolean(servletSetting);
            }
        }
        return globalSettings != null && Boolean.parseBoolean(globalSettings.get("feature.mcp", "false"));
    }

    private String configurationValue(SecureConfiguration configuration, String key) {
        return configuration == null ? null : configuration.get(key);
    }

    /**
     * Keeps first-seen order, drops null and blank roles and duplicates, and returns an
     * unmodifiable list.
     */
    private List<String> roles(Iterable<String> input) {
        final LinkedHashSet<String> roles = new LinkedHashSet<>();
        if (input == null) {
            return List.of();
        }
        for (String role : input) {
            if (role != null && !role.isBlank()) {
                roles.add(role);
            }
        }
        return List.copyOf(roles);
    }

    /**
     * Pool-level JWT settings; issuer, audience and JWK URL make it configured, while the role
     * claim and server URL are optional.
     */
    record PoolJWTProfile(
            String issuer,
            String audience,
            String jwkUrl,
            String roleClaimName,
            String authorizationServerUrl) {

        boolean isConfigured() {
            return issuer != null && audience != null && jwkUrl != null;
        }

        static PoolJWTProfile empty() {
            return new PoolJWTProfile(null, null, null, null, null);
        }
    }

    /**
     * One row of the schema's JWT profile view.
     */
    private record JWTProfileRow(String issuer, String audience, String jwkUrl, String roleClaimName,
            String authorizationServerUrl) {
    }

    /**
     * Holds the external server, which may be null; a null MetadataState means no document.
     */
    private record MetadataState(String externalAuthorizationServer) {
    }

    /**
     * The issuer's public context path, without a trailing slash, and the schema mapping it
     * resolved to.
     */
    private record ResolvedIssuer(String publicContextPath, DatabaseURLMapping mapping) {
    }
}
