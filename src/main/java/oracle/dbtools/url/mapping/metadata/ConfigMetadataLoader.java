/*
 * Builds, once at construction, an in-memory catalogue of REST services and privilege mappings
 * from a pool configuration, and later answers lookups against it by path prefix. The constructor
 * loads the auto-REST object specs first and the OpenAPI specs second. Both loaders share
 * uriPrefix, so a base path claimed by an earlier spec blocks any later one, and a single counter
 * hands out module, template and handler ids. Vendor extension maps inside the OpenAPI documents
 * are turned into small records through the shared Jackson MAPPER. A fixed SODA mapping is always
 * appended last.
 */
package oracle.dbtools.url.mapping.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import oracle.dbtools.ocs.configuration.ApiSpec;
import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.logging.Log;

public class ConfigMetadataLoader implements MetadataLoader {
    /**
     * Keys of the vendor extensions read from the OpenAPI document, path items and operations;
     * their values must be JSON objects or they are ignored.
     */
    private static final String X_DBTOOLS_PROPERTIES = "x-dbtools-properties";
    private static final String X_DBTOOLS_OPERATION = "x-dbtools-operation";
    private static final String X_DBTOOLS_ETAGS = "x-dbtools-etag";
    /**
     * Page size given to auto-REST collection GET services, and the default for OpenAPI specs
     * without a properties extension.
     */
    public static final int DEFAULT_ITEM_PER_PAGE = 25;
    /**
     * Template patterns for auto-REST services; "." stands for the object's own base path.
     */
    private static final String PATTERN_DOT = ".";
    private static final String PATTERN_ID = ":id";
    private static final String PATTERN_BATCHLOAD = "batchload";
    private static final String PATTERN_VECTOR_SEARCH = "vectorSearch";
    /**
     * Source types stored on auto-REST services; OBJECT_EXECUTE also makes the handler id 0.
     */
    private static final String OBJECT_BATCH_LOAD = "object/action;type=batch";
    private static final String OBJECT_COLLECTION = "object/collection";
    private static final String OBJECT_FILTER_DELETE = "object/action;type=delete_filter";
    private static final String OBJECT_ITEM = "object/item";
    private static final String OBJECT_ITEM_CREATE = "object/action;type=create";
    private static final String OBJECT_ITEM_DELETE = "object/action;type=delete";
    private static final String OBJECT_ITEM_UPDATE = "object/action;type=update";
    private static final String OBJECT_PATCH_FILTER = "object/action;type=patch_filter";
    private static final String OBJECT_PATCH = "object/action;type=patch";
    private static final String OBJECT_EXECUTE = "object/execute";
    public static final String OBJECT_VECTOR_SEARCH = "object/action;type=vectorSearch";

    /**
     * Lists the named subprograms of a package in the connected schema, one row per overload.
     */
    private static final String GET_PROC_NAME = "SELECT procedure_name, overload FROM user_procedures WHERE object_type = 'PACKAGE' AND object_name = ? AND procedure_name IS NOT NULL";

    /**
     * Fallbacks used when a path item or the whole API carries no matching extension object.
     */
    private static final ApiETag DEFAULT_API_ETAG = new ApiETag(ETagType.HASH, null, null);
    private static final ApiProperties DEFAULT_API_PROPERTIES = new ApiProperties(null, DEFAULT_ITEM_PER_PAGE, Published.PUBLISHED, null);

    /**
     * Prefix for privilege names that are generated rather than taken from a scope.
     */
    private static final String PREFIX_UNIQUE_PRIVILEGE_NAME = "oracle.dbtools.privilege.";
    private static final String BEARER = "bearer";
    private static final String BASIC = "basic";

    private final Log log;
    private final Connection conn;
    /**
     * Filled only during construction and returned directly, not copied, by getServices().
     */
    private final List<Service> services = new ArrayList<>();

    /**
     * Base paths already claimed by any loaded spec; a second spec with the same base path is
     * skipped with a warning.
     */
    private final Set<String> uriPrefix = new HashSet<>();
    private final List<PrivilegeMapping> privilegeMappings = new ArrayList<>();

    /**
     * Decides which OpenAPI security schemes are recognised when specs are read, so it is set
     * before any loading.
     */
    private final JwtType jwtType;

    /**
     * Shared id counter; OpenAPI module, template and handler ids and auto-REST module ids all
     * come from it, while auto-REST template ids are small fixed numbers.
     */
    private int nextId = 10001;

    /**
     * Parses the JSON pool configuration first; malformed JSON throws IllegalArgumentException
     * before anything is loaded.
     */
    ConfigMetadataLoader(Log log, Connection conn, String poolConfig) {
        this(log, conn, getPoolConfig(poolConfig));
    }

    public ConfigMetadataLoader(Log log, Connection conn, PoolConfig poolConfig) {
        this.log = log;
        this.conn = conn;
        this.jwtType = getJwtProfileType(poolConfig);
        // Auto specs go first, so they claim their base paths before any OpenAPI spec. An
        // exception aborts the rest of loading, including loadApiSpec when it comes from the auto
        // specs, but services already added stay.
        try {
            loadAutoApiSpec(poolConfig.getAutoApiSpecs());
            loadApiSpec(poolConfig.getApiSpecs());
        } catch (Exception e) {
            log.warning("Could not load api specifications: %s".formatted(e.getMessage()));
        }
        // Runs even when loading failed, so the SODA mapping is always present.
        addSodaPrivilegeMapping();
    }

    @Override
    public List<Service> getServices() {
        return services;
    }

    @Override
    public List<Service> getServices(String basePath) {
        // A service matches when the given path starts with its base path, e.g. "/emp/10" matches
        // "/emp/"; a service whose base path is "" matches every path.
        return services.stream().filter(s -> basePath.startsWith(s.basePath())).collect(Collectors.toList());
    }

    @Override
    public List<PrivilegeMapping> getPrivilegeForPath(String path) {
        // Collects mappings whose pattern, without its trailing star, is a prefix of the path, in
        // list order.
        List<PrivilegeMapping> mappings = new ArrayList<>();
        for (PrivilegeMapping pm: privilegeMappings) {
            for (String pattern: pm.patterns()) {
                String modifiedPattern = removeEndingStar(pattern);
                if (path.startsWith(modifiedPattern)) {
                    // If we find a more precise pattern for the specific method, then we can delete the previous pattern for the method
                    // E.g {"method": "GET", "patterns":["/hello/*"]} and {"method": "GET", "patterns":["/hello/world/*"]}
                    mappings.removeIf(m -> m.patterns().stream().anyMatch(p -> modifiedPattern.startsWith(removeEndingStar(p))) && m.method() == pm.method());
                    mappings.add(pm);
                }
            }
        }
        return mappings;
    }

    @Override
    public List<String> getPrivilegeRoles(String name) {
        // Returns the roles of the first mapping whose privilege has this name, or null when none
        // does.
        for (PrivilegeMapping privilegeMapping: privilegeMappings) {
            if (privilegeMapping.privilege().name().equals(name)) {
                return privilegeMapping.privilege().roles();
            }
        }
        return null;
    }

    @Override
    public List<PrivilegeMapping> getPrivilegeMappings() {
        return privilegeMappings;
    }

    @Override
    public OrdsModule getModule(String path) {
        // Only OpenAPI services are built with a null object type, so auto-REST services never
        // join a module; the base path must match exactly, and all privilege mappings are passed,
        // not only this module's.
        List<Service> module = services.stream().filter(s -> path.equals(s.basePath()) && s.objectType() == null).toList();
        return new OrdsModule(module, getPrivilegeMappings());
    }

    private static PoolConfig getPoolConfig(String poolConfig) {
        try {
            return MAPPER.readValue(poolConfig, PoolConfig.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid pool configuration", e);
        }
    }

    /**
     * JWT support needs audience, issuer and JWK URL all set; with a role claim name roles are
     * used, without one scopes are used.
     */
    private JwtType getJwtProfileType(PoolConfig config) {
        if (config.getJwtProfileAudience() == null ||
                config.getJwtProfileIssuer() == null ||
                config.getJwtProfileJwkUrl() == null) {
            return JwtType.NONE;
        }

        return config.getJwtProfileRoleClaimName() == null ? JwtType.SCOPE : JwtType.ROLE;
    }

    private void loadApiSpec(List<ApiSpec> apiSpecs) {
        if (apiSpecs == null) {
            return;
        }
        for (ApiSpec spec: apiSpecs) {
            OpenAPI api = spec.getOpenAPI();
            if (api == null) {
                continue;
            }
            // When the properties extension is present but has no published value, the field is
            // null, so the spec counts as unpublished and is skipped.
            ApiProperties props = getApiProperties(api);
            if (props.published != Published.PUBLISHED) {
                continue;
            }
            Paths paths = api.getPaths();
            if (paths == null) {
                continue;
            }
            // With no servers the base path is "", which still claims that prefix in uriPrefix.
            String basePath = getServerUrl(api);
            if (uriPrefix.contains(basePath)) {
                log.warning("Cannot load ApiSpec %s: base path %s already exists".formatted(spec.getKey(), basePath));
                continue;
            }
            uriPrefix.add(basePath);

            // One module id per spec, taken only after the spec passed every skip check.
            int moduleId = getNextId();

            Map<String, SecuritySchemeComponent> secScheme = getSecuritySchemaComponent(api);
            List<Privilege> apiPrivileges = getApiPrivileges(secScheme, api.getSecurity());
            // OpenAPI services always carry [ANY] as their authentication schemes; security
            // requirements only shape privileges.
            List<HTTPAuthenticationScheme> defaultSchemes = transformOpenApiSchemesToOrdsSchemes(null);

            paths.forEach((path, item) -> {
                // A template id is taken for each path, even one that turns out to have no
                // operations.
                int templateId = getNextId();
                List<Operation> operations = item.readOperations();
                if (operations == null) {
                    return;
                }
                ApiETag etag = getApiETag(item);
                // E.g. "/emp/{id}" becomes "emp/:id".
                String pattern = pathToPattern(path);
                // The method enum names are upper case, e.g. "GET", and are matched against Method
                // by name in addService.
                item.readOperationsMap().forEach((method, operation) ->
                        addService(spec.getDisplayName(), basePath, pattern, moduleId, templateId, props, etag, method.name(), operation, secScheme, apiPrivileges, defaultSchemes));
            });
        }
    }

    /**
     * Turns "no usable API-level requirement" (null) into an empty list, so operations without
     * their own security fall back to no privilege.
     */
    private List<Privilege> getApiPrivileges(Map<String, SecuritySchemeComponent> secScheme, List<SecurityRequirement> sec) {
        List<Privilege> apiPrivileges = getPrivileges(secScheme, sec);
        return apiPrivileges == null ? List.of() : apiPrivileges;
    }

    private void addService(String name, String basePath, String pattern, int moduleId, int templateId, ApiProperties props, ApiETag etag,
                            String method, Operation operation, Map<String, SecuritySchemeComponent> secScheme, List<Privilege> apiPrivileges, List<HTTPAuthenticationScheme> schemes) {
        // An operation of a method no service can carry (HEAD, OPTIONS, TRACE) is skipped, so the
        // rest of the specs still load.
        if (Arrays.stream(Method.values()).noneMatch(m -> m.name().equals(method))) {
            log.warning("Cannot load the %s operation of %s: services carry no such method".formatted(method, basePath + pattern));
            return;
        }
        // Operations without extensions, or without a map under the operation key, produce no
        // service.
        if (operation.getExtensions() == null) {
            log.warning("No operation extensions defined for %s".formatted(name));
            return;
        }
        // Operation-level security wins when it resolves; an empty list there yields an empty
        // privilege list, so that operation needs no privilege. A null result (absent or
        // unresolvable requirement) falls back to the API-level privileges.
        List<Privilege> privileges = getPrivileges(secScheme, operation.getSecurity());
        if (privileges == null) {
            privileges = apiPrivileges;
        }

        Object opObj = operation.getExtensions().get(X_DBTOOLS_OPERATION);
        if (opObj instanceof Map<?, ?> opMap) {
            // The source type goes through ApiSourceType.of; an unknown value makes the conversion
            // throw, which ends loading in the constructor's catch.
            ApiOperation op = MAPPER.convertValue(opMap, ApiOperation.class);
            ModuleDetails md = new ModuleDetails(props.description,
                    op.description,
                    etag.httpEntityTagType,
                    etag.eTagQuery,
                    props.originsAllowed,
                    op.mleEnvName,
                    op.parameters);

            // The handler id is a fresh counter value; the spec's display name becomes the service
            // name and the page size comes from the API properties.
            Service service = new Service(BigDecimal.valueOf(moduleId),
                    BigDecimal.valueOf(templateId),
                    BigDecimal.valueOf(getNextId()),
                    name,
                    basePath,
                    pattern,
                    Method.valueOf(method),
                    op.source,
                    op.sourceType.name,
                    null,
                    null,
                    privileges,
                    schemes,
                    null,
                    props.itemsPerPage,
                    0,
                    md,
                    PrivilegeGranularity.TEMPLATE);
            services.add(service);
            addPrivilegeMapping(privileges, basePath + removeParam(pattern), service.method());
        }
    }

    private String pathToPattern(String path) {
        // Each "{name}" segment becomes ":name" non-greedily, e.g. "/emp/{id}/dept/{d}" gives
        // "emp/:id/dept/:d"; one leading slash is then dropped.
        String pattern = path.replaceAll("\\{(.*?)}", ":$1");
        return pattern.startsWith("/") ? pattern.substring(1) : pattern;
    }

    private String getServerUrl(OpenAPI api) {
        List<Server> servers = api.getServers();

        if (servers == null || servers.isEmpty()) {
            return "";
        }

        // Only the first server is used as the base path
        String url = servers.get(0).getUrl();
        // A trailing slash is ensured, so "/hr" and "/hr/" give the same base path "/hr/".
        return url.endsWith("/") ? url : url + "/";
    }

    private ApiProperties getApiProperties(OpenAPI api) {
        Map<String, Object> ext = api.getExtensions();
        if (ext == null) {
            return DEFAULT_API_PROPERTIES;
        }
        Object obj = ext.get(X_DBTOOLS_PROPERTIES);
        // Fields missing from the extension take Java defaults, e.g. itemsPerPage becomes 0 rather
        // than 25.
        return obj instanceof Map<?, ?> map ? MAPPER.convertValue(map, ApiProperties.class) : DEFAULT_API_PROPERTIES;
    }

    private ApiETag getApiETag(PathItem item) {
        Map<String, Object> ext = item.getExtensions();
        if (ext == null) {
            return DEFAULT_API_ETAG;
        }

        Object obj = ext.get(X_DBTOOLS_ETAGS);
        return obj instanceof Map<?, ?> map ? MAPPER.convertValue(map, ApiETag.class) : DEFAULT_API_ETAG;
    }

    /**
     * Maps scheme names to what they mean here. HTTP basic is always kept. OAuth2 and OpenID
     * Connect are kept only when JWT uses scopes, and HTTP bearer only when JWT uses roles.
     * Anything else is dropped, so a requirement naming it fails lookup in getPrivileges.
     */
    private Map<String, SecuritySchemeComponent> getSecuritySchemaComponent(OpenAPI api) {
        Map<String, SecuritySchemeComponent> secScheme = new HashMap<>();
        Components components = api.getComponents();
        if (components == null || components.getSecuritySchemes() == null) {
            return secScheme;
        }
        components.getSecuritySchemes().forEach((name, scheme) -> {
            if (scheme.getType() == SecurityScheme.Type.HTTP && BASIC.equalsIgnoreCase(scheme.getScheme())) {
                secScheme.put(name, new SecuritySchemeComponent(JwtType.NONE, null, HTTPAuthenticationScheme.BASIC));
            } else if (jwtType == JwtType.SCOPE && scheme.getType() == SecurityScheme.Type.OAUTH2) {
                // OpenID Connect schemes get null scopes, which lets any single scope name through
                // without a description.
                secScheme.put(name, new SecuritySchemeComponent(JwtType.SCOPE, getOAuthScopes(scheme.getFlows()), HTTPAuthenticationScheme.BEARER));
            } else if (jwtType == JwtType.SCOPE && scheme.getType() == SecurityScheme.Type.OPENIDCONNECT) {
                    secScheme.put(name, new SecuritySchemeComponent(JwtType.SCOPE, null, HTTPAuthenticationScheme.BEARER));
            } else if (jwtType == JwtType.ROLE && scheme.getType() == SecurityScheme.Type.HTTP && BEARER.equalsIgnoreCase(scheme.getScheme())) {
                    secScheme.put(name, new SecuritySchemeComponent(JwtType.ROLE, null, HTTPAuthenticationScheme.BEARER));
            }
        });
        return secScheme;
    }

    /**
     * Merges the scopes of all four flows; a scope name repeated in a later flow overwrites the
     * earlier description (order: implicit, password, client credentials, authorization code).
     */
    private static Map<String, String> getOAuthScopes(OAuthFlows flows) {
        Map<String, String> scopes = new HashMap<>();
        if (flows != null) {
            addScope(scopes, flows.getImplicit());
            addScope(scopes, flows.getPassword());
            addScope(scopes, flows.getClientCredentials());
            addScope(scopes, flows.getAuthorizationCode());
        }
        return scopes;
    }

    private static void addScope(Map<String, String> scopes, OAuthFlow flow) {
        if (flow != null && flow.getScopes() != null) {
            scopes.putAll(flow.getScopes());
        }
    }

    // returns null if unable to load privileges and returns an empty list if there are no privileges
    private List<Privilege> getPrivileges(Map<String, SecuritySchemeComponent> secScheme, List<SecurityRequirement> reqs) {
        // Absent requirements return null so the caller can fall back to the parent level; an
        // empty list gives no privilege.
        if (reqs == null) {
            return null;
        }
        boolean basic = false;
        String scope = null;
        String description = null;
        List<String> roles = null;

        // OpenApi Spec: security doesn't exist -> Parent rules are used. For array, got anyOf a list of Security Requirements. For SecurityRequirement, got allOf of all entries.
        // Here all entries of all requirements are merged into a single privilege.
        for (SecurityRequirement req: reqs) {
            for (Map.Entry<String, List<String>> entry: req.entrySet()) {
                String name = entry.getKey();
                List<String> list = entry.getValue();

                SecuritySchemeComponent scheme = secScheme.get(name);
                if (scheme == null) {
                    log.warning("Security requirement %s is not defined in Security Schemes.".formatted(name));
                    return null;
                }
                if (scheme.type() == JwtType.NONE) {
                    basic = true;
                } else if (scheme.type() == JwtType.SCOPE) {
                    // A scope requirement must name exactly one scope, and that scope must be
                    // declared in the scheme's flows unless the scheme has none.
                    if (list.size() != 1) {
                        log.warning("Security requirement %s must have exactly one scope name.".formatted(name));
                        return null;
                    }
                    String scopeName = list.get(0);
                    if (scheme.scopes == null) {
                        scope = scopeName;
                    } else if (scheme.scopes.containsKey(scopeName)) {
                        scope = scopeName;
                        description = scheme.scopes.get(scopeName);
                    } else {
                        log.warning("Scope %s in security requirement %s is not defined in Security Schemes".formatted(scopeName, name));
                        return null;
                    }
                } else if (scheme.type() == JwtType.ROLE) {
                    roles = list;
                }
            }
        }
        if (!basic && scope == null && roles == null) {
            return List.of();
        }
        // Bearer is passed as false here, so a bare bearer never reaches that branch from OpenAPI
        // input.
        return List.of(getPrivilege(basic, false, scope, description, roles));
    }

    private void addAutoRestPackage(AutoApiSpec spec, String basePath, List<Privilege> privileges, int id) {
        // Template ids restart at 1 for each package and rise by one per subprogram row.
        int templateId = 1;
        List<HTTPAuthenticationScheme> schemes = transformOpenApiSchemesToOrdsSchemes(spec.getSecuritySchemes());
        try (PreparedStatement ps = conn.prepareStatement(GET_PROC_NAME)) {
            ps.setString(1, spec.getDatabaseObjectName());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String procName = rs.getString("procedure_name");
                    String overload = rs.getString("overload");
                    // Overloads get distinct patterns, e.g. "CALC/2", and all are POST execute
                    // services on "PKG.CALC".
                    String pattern = overload == null ? procName : String.format("%s/%s", procName, overload);
                    String source = "%s.%s".formatted(spec.getDatabaseObjectName(), procName);
                    addService(id, spec, basePath, pattern, Method.POST, OBJECT_EXECUTE, templateId++, source, privileges, schemes);
                }
            }
        } catch (SQLException e) {
            log.warning("Cannot get procedure name from package %s: %s".formatted(spec.getDatabaseObjectName(), e.getMessage()));
        }
    }

    private List<HTTPAuthenticationScheme> transformOpenApiSchemesToOrdsSchemes(List<ConfigEnums.AuthType> openApiAuth) {
        List<HTTPAuthenticationScheme> schemes = new ArrayList<>();

        // No configured schemes means [ANY]; otherwise each type is mapped by its enum name.
        if (openApiAuth == null || openApiAuth.isEmpty()) {
            schemes.add(HTTPAuthenticationScheme.ANY);
        } else {
            for (ConfigEnums.AuthType type : openApiAuth) {
                HTTPAuthenticationScheme ordsScheme = HTTPAuthenticationScheme.value(type.name());
                schemes.add(ordsScheme);
            }
        }
        return schemes;
    }

    private void addAutoRestTable(AutoApiSpec spec, String basePath, List<Privilege> privileges, int id) {
        // A spec with no operation list gets both read and write services.
        boolean read = spec.getOperations() == null || spec.getOperations().contains(ConfigEnums.Operation.READ);
        boolean write = spec.getOperations() == null || spec.getOperations().contains(ConfigEnums.Operation.WRITE);
        List<HTTPAuthenticationScheme> schemes = transformOpenApiSchemesToOrdsSchemes(spec.getSecuritySchemes());

        // Template ids group the patterns: 0 is the base ".", 1 "batchload", 2 ":id", 3
        // "vectorSearch". E.g. operations [READ] on a table give GET ".", GET ":id" and POST
        // "vectorSearch".
        if (read) {
            addService(id, spec, basePath, PATTERN_DOT, Method.GET, OBJECT_COLLECTION, 0, privileges, schemes);
        }
        if (write) {
            addService(id, spec, basePath, PATTERN_DOT, Method.POST, OBJECT_ITEM_CREATE, 0, privileges, schemes);
            addService(id, spec, basePath, PATTERN_DOT, Method.DELETE, OBJECT_FILTER_DELETE, 0, privileges, schemes);
            // PATCH services, by filter or by id, exist only for duality views.
            if (spec.getDatabaseObjectType() == ConfigEnums.DatabaseObjectType.DUALITYVIEW) {
                addService(id, spec, basePath, PATTERN_DOT, Method.PATCH, OBJECT_PATCH_FILTER, 0, privileges, schemes);
            }
            addService(id, spec, basePath, PATTERN_BATCHLOAD, Method.POST, OBJECT_BATCH_LOAD, 1, privileges, schemes);
        }
        if (read) {
            addService(id, spec, basePath, PATTERN_ID, Method.GET, OBJECT_ITEM, 2, privileges, schemes);
        }
        if (write) {
            addService(id, spec, basePath, PATTERN_ID, Method.DELETE, OBJECT_ITEM_DELETE, 2, privileges, schemes);
            addService(id, spec, basePath, PATTERN_ID, Method.PUT, OBJECT_ITEM_UPDATE, 2, privileges, schemes);
            if (spec.getDatabaseObjectType() == ConfigEnums.DatabaseObjectType.DUALITYVIEW) {
                addService(id, spec, basePath, PATTERN_ID, Method.PATCH, OBJECT_PATCH, 2, privileges, schemes);
            }
        }
        if (read) {
            addService(id, spec, basePath, PATTERN_VECTOR_SEARCH, Method.POST, OBJECT_VECTOR_SEARCH, 3, privileges, schemes);
        }
    }

    private void addAutoRestExec(AutoApiSpec spec, String basePath, List<Privilege> privileges, int id) {
        List<HTTPAuthenticationScheme> schemes = transformOpenApiSchemesToOrdsSchemes(spec.getSecuritySchemes());
        // Functions and procedures get one POST execute service on the base path, with handler id
        // 0.
        addService(id, spec, basePath, PATTERN_DOT, Method.POST, OBJECT_EXECUTE, 0, privileges, schemes);
    }

    private void addService(int id, AutoApiSpec spec, String basePath, String pattern, Method method, String sourceType, int templateId, List<Privilege> privileges, List<HTTPAuthenticationScheme> schemes) {
        // Uses the database object name as the service source.
        addService(id, spec, basePath, pattern, method, sourceType, templateId, spec.getDatabaseObjectName(), privileges, schemes);
    }

    private void addService(int id, AutoApiSpec spec, String basePath, String pattern, Method method, String sourceType, int templateId, String source, List<Privilege> privileges, List<HTTPAuthenticationScheme> schemes) {
        // Execute services get handler id 0, all others reuse the module id.
        int handlerId = OBJECT_EXECUTE.equals(sourceType) ? 0 : id;
        // The source doubles as the service name, and only the collection GET gets a page size
        // (25); others get 0.
        Service service = new Service(BigDecimal.valueOf(id),
                BigDecimal.valueOf(templateId),
                BigDecimal.valueOf(handlerId),
                source,
                basePath,
                pattern,
                method,
                source,
                sourceType,
                spec.getDatabaseObjectType(),
                spec.getAlias(),
                privileges,
                schemes,
                null,
                sourceType.equals(OBJECT_COLLECTION) ? DEFAULT_ITEM_PER_PAGE : 0,
                0,
                null,
                PrivilegeGranularity.TEMPLATE);
        services.add(service);
    }

    private void loadAutoApiSpec(List<AutoApiSpec> autoApiSpec) {
        if (autoApiSpec == null) {
            return;
        }
        // Counts are taken over all specs first, so when two specs share a base path both are
        // skipped, not just the second.
        Map<String, Integer> basePathCounts = getAutoApiSpecBasePathCounts(autoApiSpec);
        for (AutoApiSpec spec: autoApiSpec) {
            // A missing alias is written back onto the spec itself as the lower-cased object name,
            // e.g. "EMP" gives "/emp/".
            if (spec.getAlias() == null) {
                spec.setAlias(spec.getDatabaseObjectName().toLowerCase());
            }
            String basePath = "/%s/".formatted(spec.getAlias());
            if (basePathCounts.getOrDefault(basePath, 0) > 1) {
                log.warning("Cannot load AutoApiSpec %s: duplicate base path %s exists within the pool".formatted(spec.getKey(), basePath));
                continue;
            }
            if (uriPrefix.contains(basePath)) {
                log.warning("Cannot load AutoApiSpec %s: base path %s already exists".formatted(spec.getKey(), basePath));
                continue;
            }
            uriPrefix.add(basePath);

            List<Privilege> privileges = getPrivileges(spec);
            addPrivilegeMapping(privileges, basePath + "*", null);

            ConfigEnums.DatabaseObjectType type = spec.getDatabaseObjectType();
            // Each object kind consumes a fresh module id; other kinds add no services but keep
            // the claimed base path and mapping.
            switch (type) {
                case TABLE:
                case VIEW:
                case MVIEW:
                case DUALITYVIEW:
                    addAutoRestTable(spec, basePath, privileges, getNextId());
                    break;
                case FUNCTION:
                case PROCEDURE:
                    addAutoRestExec(spec, basePath, privileges, getNextId());
                    break;
                case PACKAGE:
                    addAutoRestPackage(spec, basePath, privileges, getNextId());
                    break;
                default:
                    break;
            }
        }
    }

    private static Map<String, Integer> getAutoApiSpecBasePathCounts(List<AutoApiSpec> autoApiSpecs) {
        Map<String, Integer> basePathCounts = new HashMap<>();
        for (AutoApiSpec spec: autoApiSpecs) {
            String basePath = getAutoApiSpecBasePath(spec);
            basePathCounts.merge(basePath, 1, Integer::sum);
        }
        return basePathCounts;
    }

    private static String getAutoApiSpecBasePath(AutoApiSpec spec) {
        String alias = spec.getAlias() == null ? spec.getDatabaseObjectName().toLowerCase() : spec.getAlias();
        return "/%s/".formatted(alias);
    }

    private List<Privilege> getPrivileges(AutoApiSpec spec) {
        // Only BASIC or BEARER in the scheme list creates a privilege; any other list means none.
        if (spec == null || spec.getSecuritySchemes() == null || spec.getSecuritySchemes().isEmpty()) {
            return Collections.emptyList();
        }
        boolean hasBasicAuth = spec.getSecuritySchemes().contains(ConfigEnums.AuthType.BASIC);
        boolean hasBearerAuth = spec.getSecuritySchemes().contains(ConfigEnums.AuthType.BEARER);

        if (!hasBasicAuth && !hasBearerAuth) {
            return Collections.emptyList();
        }

        // An empty scope string counts as no scope.
        String scope = spec.getScope() == null || spec.getScope().isEmpty() ? null : spec.getScope();
        return List.of(getPrivilege(hasBasicAuth, hasBearerAuth, scope, null, spec.getRoles()));
    }

    /**
     * Choice of name and roles: a scope becomes the name; otherwise the name is generated. Basic
     * adds "SQL Developer", e.g. basic only gives roles ["SQL Developer"], basic plus roles ["HR"]
     * gives ["SQL Developer","HR"]. An empty role list, or bearer with no scope or roles, gives no
     * roles at all, even with basic.
     */
    private Privilege getPrivilege(boolean basic, boolean bearer, String scope, String description, List<String> roleList) {
        List<String> roles = new ArrayList<>();
        if (basic) {
            roles.add("SQL Developer");
        }
        if (scope != null) {
            // For scopes - the scope itself is the privilege name, with the given description
            return new Privilege(scope, null, description, roles);
        } else if (roleList != null) {
            // For roleList - a privilege name is generated uniquely and the listed roles are added to it
            if (roleList.isEmpty()) {
                return new Privilege(generateUniquePrivilegeName(), null, description, List.of());
            }
            roles.addAll(roleList);
            return new Privilege(generateUniquePrivilegeName(), null, description, roles);
        } else if (bearer) {
            return new Privilege(generateUniquePrivilegeName(), null, description, List.of());
        } else {
            return new Privilege(generateUniquePrivilegeName(), null, description, roles);
        }
    }

    private static String generateUniquePrivilegeName() {
        // A random UUID without hyphens, so 32 hex characters follow the prefix.
        return PREFIX_UNIQUE_PRIVILEGE_NAME + UUID.randomUUID().toString().replace("-", "");
    }

    private void addPrivilegeMapping(List<Privilege> privileges, String pattern, Method method) {
        // Only the first privilege is mapped; an empty list adds nothing. Each mapping covers the
        // pattern and the same pattern under "/metadata-catalog".
        if (!privileges.isEmpty()) {
            privilegeMappings.add(new PrivilegeMapping(privileges.get(0), method, List.of("%s".formatted(pattern), "/metadata-catalog%s".formatted(pattern))));
        }
    }

    private void addSodaPrivilegeMapping() {
        privilegeMappings.add(new PrivilegeMapping(new Privilege("oracle.soda.privilege.developer", null, null, List.of("SODA Developer")), null, List.of("/soda/*")));
    }

    private static String removeParam(String path) {
        int index = path.indexOf("/:");
        return index == -1 ? path : path.substring(0, index + 1) + "*";
    }

    private static String removeEndingStar(String pattern) {
        // Removes only one trailing star.
        return pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
    }

    private int getNextId() {
        // Post-increment, so the first id handed out is 10001; all callers run inside the
        // constructor.
        return nextId++;
    }

    /**
     * Unknown JSON properties are ignored, so extensions and pool configs may carry extra fields.
     * It is static because getPoolConfig uses it before the instance exists.
     */
    static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    enum Published {
        PUBLISHED,
        NOT_PUBLISHED
    }

    record ApiETag(ETagType httpEntityTagType, String eTagQuery, String description) {}
    record ApiProperties(List<String> originsAllowed, int itemsPerPage, Published published, String description) {}
    record ApiOperation(ApiSourceType sourceType, String source, String mleEnvName, String mimesAllowed, String description, List<Parameter> parameters) {}

    enum ApiSourceType {
        collection_feed("json/collection", "collection_feed"),
        collection_item("json/item", "collection_item"),
        media("resource/lob", "media"),
        plsql("plsql/block", "plsql"),
        query("json/query", "query"),
        csv_query("csv/query", "csv_query"),
        query_one_row("json/query;type=single", "query_one_row"),
        feed("json/query;type=feed", "feed"),
        mle_javascript("mle/javascript", "mle_javascript");

        /**
         * The canonical string, e.g. "json/query", stored on services; separate from the enum's
         * own name().
         */
        private final String name;
        private final Set<String> aliases;

        ApiSourceType(String canonical, String... acceptedValues) {
            this.name = canonical;
            this.aliases = toAliasSet(canonical, acceptedValues);
        }

        private static Set<String> toAliasSet(String canonical, String[] values) {
            Set<String> set = new HashSet<>();
            set.add(canonical);
            for (String value : values) {
                set.add(value);
            }
            // Holds the canonical value plus the accepted spellings, which include the constant's
            // own name.
            return Set.copyOf(set);
        }

        @JsonCreator
        static ApiSourceType of(String value) {
            if (value == null) {
                throw new IllegalArgumentException("sourceType cannot be null");
            }

            String normalized = value.trim();
            for (ApiSourceType type : values()) {
                if (type.aliases.contains(normalized)) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unsupported sourceType: " + value);
        }
    }

    enum JwtType {
        NONE,
        SCOPE,
        ROLE
    }
    record SecuritySchemeComponent(JwtType type, Map<String, String> scopes, HTTPAuthenticationScheme rawScheme) {}
}
