/*
 * Holds the loaded custom SQL tool definitions and answers, for each HTTP request, which tools and
 * databases a caller may see and use. The constructor copies the list and indexes it by display
 * name for resolve. authorized applies a tool's own scope or role rule, databaseAllowed matches a
 * name against the tool's database list, and pool existence and pool permission come from
 * McpPoolCatalog. visibleDefinitions and visibleDatabases combine these checks for listing tools,
 * while resolveDatabase and executionAuthorized serve a single call. Every list and map returned
 * is unmodifiable.
 */
package oracle.dbtools.ords.mcp.sql;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(CustomSqlToolCatalog.class)
public final class CustomSqlToolCatalog {
    /**
     * Keyed by display name; if two definitions passed to the constructor share a name, the later
     * one wins here, while both stay in definitions.
     */
    private final Map<String, CustomSqlToolDefinition> byDisplayName;
    private final List<CustomSqlToolDefinition> definitions;
    private final McpAccessPolicy accessPolicy;
    private final McpPoolCatalog poolCatalog;

    @Inject
    public CustomSqlToolCatalog(CustomSqlToolLoader loader,
            McpPoolCatalog poolCatalog, McpAccessPolicy accessPolicy) {
        this(Objects.requireNonNull(loader, "loader").load(), poolCatalog, accessPolicy);
    }

    public CustomSqlToolCatalog(List<CustomSqlToolDefinition> definitions,
            McpPoolCatalog poolCatalog, McpAccessPolicy accessPolicy) {
        // List.copyOf also throws on null elements, so the catalog never holds a null definition.
        this.definitions = List.copyOf(Objects.requireNonNull(definitions, "definitions"));
        this.poolCatalog = Objects.requireNonNull(poolCatalog, "poolCatalog");
        this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
        Map<String, CustomSqlToolDefinition> index = new LinkedHashMap<>();
        for (CustomSqlToolDefinition definition : this.definitions) {
            index.put(definition.sql().displayName(), definition);
        }
        byDisplayName = Collections.unmodifiableMap(index);
    }

    /**
     * A tool without an access rule is open to every caller. With a rule, the check follows the
     * server-wide mode: JWT_SCOPE needs a ScopeResolver principal that holds the scope, and
     * JWT_ROLE accepts either the container role check or a RolesResolver principal. A rule that
     * does not fit the current mode, such as a role alone under JWT_SCOPE, or a null request,
     * falls through to false.
     */
    public boolean authorized(HttpServletRequest request, CustomSqlToolDefinition definition) {
        if (definition == null) {
            return false;
        }
        CustomSqlToolDefinition.Access access = definition.access();
        if (!access.configured()) {
            return true;
        }
        if (accessPolicy.mode() == McpAccessMode.JWT_SCOPE && access.scope() != null) {
            return request != null
                    && request.getUserPrincipal() instanceof ScopeResolver
                    && ((ScopeResolver) request.getUserPrincipal())
                    .doesUserHaveScope(access.scope());
        }
        if (accessPolicy.mode() == McpAccessMode.JWT_ROLE && access.role() != null) {
            return request != null
                    && (request.isUserInRole(access.role())
                    || (request.getUserPrincipal() instanceof RolesResolver
                    && ((RolesResolver) request.getUserPrincipal())
                    .isUserInRole(access.role())));
        }
        return false;
    }

    /**
     * All three must hold: the database is in the tool's list, the pool exists and the caller may
     * use it, and the tool's own rule passes. The pool is looked up by the name as given, while
     * the list match ignores case.
     */
    public boolean executionAuthorized(HttpServletRequest request,
            CustomSqlToolDefinition definition, String database) {
        if (definition == null || !databaseAllowed(definition, database)) {
            return false;
        }
        McpPoolCatalog.Pool pool = poolCatalog.pool(database);
        return pool != null && poolCatalog.authorized(request, pool) && authorized(request, definition);
    }

    public String resolveDatabase(HttpServletRequest request,
            CustomSqlToolDefinition definition, JsonObject arguments) {
        if (definition == null) {
            return null;
        }
        List<String> configured = definition.sql().databases();
        // With exactly one configured database it is always chosen and any database argument is
        // ignored. Otherwise the argument is read, and a non-string value reads as null. For
        // example, databases [hr] always gives hr; [hr, sales] with argument SALES gives SALES; an
        // empty list accepts any non-blank name.
        String requested = configured.size() == 1
                ? configured.get(0)
                : arguments == null ? null : arguments.getString("database", null);
        return databaseAllowed(definition, requested) ? requested : null;
    }

    public CustomSqlToolDefinition resolve(String displayName) {
        return displayName == null ? null : byDisplayName.get(displayName);
    }

    /**
     * An empty database list means the tool may run on any pool, so every pool the caller may use
     * is listed. Otherwise only configured names with an existing, permitted pool are kept, under
     * the pool's own name. Either way the result is empty when the tool's access rule denies the
     * caller.
     */
    public List<String> visibleDatabases(HttpServletRequest request,
            CustomSqlToolDefinition definition) {
        if (definition == null) {
            return List.of();
        }
        List<String> configured = definition.sql().databases();
        if (configured.isEmpty()) {
            List<String> visible = authorizedPoolNames(request);
            return authorized(request, definition) ? visible : List.of();
        }
        List<String> visible = new ArrayList<>();
        for (String database : configured) {
            McpPoolCatalog.Pool pool = poolCatalog.pool(database);
            if (pool != null && poolCatalog.authorized(request, pool)) {
                visible.add(pool.name());
            }
        }
        return authorized(request, definition) ? List.copyOf(visible) : List.of();
    }

    /**
     * Tools with no visible database are left out; the order follows the loaded definition list.
     */
    public Map<CustomSqlToolDefinition, List<String>> visibleDefinitions(
            HttpServletRequest request) {
        Map<CustomSqlToolDefinition, List<String>> visible = new LinkedHashMap<>();
        for (CustomSqlToolDefinition definition : definitions) {
            List<String> databases = visibleDatabases(request, definition);
            if (!databases.isEmpty()) {
                visible.put(definition, databases);
            }
        }
        return Collections.unmodifiableMap(visible);
    }

    private List<String> authorizedPoolNames(HttpServletRequest request) {
        List<String> names = new ArrayList<>();
        for (McpPoolCatalog.Pool pool : poolCatalog.pools().values()) {
            if (poolCatalog.authorized(request, pool)) {
                names.add(pool.name());
            }
        }
        return List.copyOf(names);
    }

    /**
     * Null or blank names never match; an empty configured list accepts any other name; the
     * comparison ignores case.
     */
    private static boolean databaseAllowed(CustomSqlToolDefinition definition, String database) {
        if (database == null || database.isBlank()) {
            return false;
        }
        List<String> configured = definition.sql().databases();
        if (configured.isEmpty()) {
            return true;
        }
        for (String candidate : configured) {
            if (candidate.equalsIgnoreCase(database)) {
                return true;
            }
        }
        return false;
    }
}
