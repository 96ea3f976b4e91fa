/*
 * Builds the report definitions offered for one database pool by merging three sources in priority
 * order. The first is JSON files in the pool's databases/<pool>/mcp_reports folder, the second is
 * global/mcp_reports, and the third is rows of DBTOOLS$MCP_REPORTS in the connected schema.
 * configuration resolves the two file sources, and withSchema takes that Resolution and adds
 * schema reports when the pool enables them. An id taken by an earlier source blocks every later
 * source, even when the earlier definition was rejected, duplicated or not applicable. visible and
 * authorized then filter reports per request and operation according to the access policy mode.
 * Read, parse and query failures are logged and skipped, not thrown.
 */
package oracle.dbtools.ords.mcp.report;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/** Discovers report definitions from configuration and schema catalogs. */
@Provides(McpReportCatalog.class)
public final class McpReportCatalog {
    public static final String REPORTS_DIRECTORY = "mcp_reports";
    public static final String DATABASES_DIRECTORY = "databases";
    public static final String GLOBAL_DIRECTORY = "global";
    public static final String REPORT_TABLE = "DBTOOLS$MCP_REPORTS";
    public static final String REPORT_JSON_COLUMN = "report_json";

    private static final String REPORT_QUERY =
            "SELECT " + REPORT_JSON_COLUMN + " FROM " + REPORT_TABLE + " ORDER BY id";
    /**
     * Oracle error ORA-00942, table or view does not exist.
     */
    private static final int ORACLE_TABLE_OR_VIEW_NOT_FOUND = 942;

    /**
     * May be null, unlike the other dependencies. In that case there are no file sources and the
     * global schema-report setting reads as false.
     */
    private final ConfigurationContext configurationContext;
    private final McpPoolCatalog poolCatalog;
    private final McpAccessPolicy accessPolicy;
    private final Log log;

    @Inject
    public McpReportCatalog(ConfigurationContext configurationContext, McpPoolCatalog poolCatalog,
                             McpAccessPolicy accessPolicy, Log log) {
        this.configurationContext = configurationContext;
        this.poolCatalog = Objects.requireNonNull(poolCatalog, "poolCatalog");
        this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * The pool folder is read first, so a pool file wins over a global file with the same id. For
     * example, if "top_sessions" exists in both, the pool definition is kept and the global one is
     * ignored.
     */
    public Resolution configuration(String database) {
        MutableResolution resolution = new MutableResolution();
        selectSource(readDirectory(poolDirectory(database), Source.POOL), Source.POOL, database, resolution);
        selectSource(readDirectory(globalDirectory(), Source.GLOBAL), Source.GLOBAL, database, resolution);
        return resolution.snapshot();
    }

    /**
     * When schema reports are off, the given Resolution is returned unchanged. Otherwise its
     * claimed ids and reports are copied first, so schema rows can only fill ids that no file
     * source has claimed.
     */
    public Resolution withSchema(Resolution configuration, String database, Connection connection) {
        if (!schemaReportsEnabled(database)) {
            return configuration;
        }
        MutableResolution resolution = new MutableResolution(configuration);
        selectSource(schemaReports(connection), Source.SCHEMA, database, resolution);
        return resolution.snapshot();
    }

    public boolean schemaReportsEnabled(String database) {
        McpPoolCatalog.Pool pool = pool(database);
        if (pool == null) {
            return false;
        }
        JDBCPoolLocator locator = pool.locator();
        if (locator == null || locator.conf() == null) {
            return false;
        }
        // A pool-level setting overrides the global one. Boolean.parseBoolean treats any value
        // other than "true" (in any case) as false. A missing pool or pool configuration disables
        // schema reports whatever the global setting says.
        String poolSetting = locator.conf().get("feature.mcp.schemaReports");
        return poolSetting == null ? globalSchemaReportsEnabled() : Boolean.parseBoolean(poolSetting);
    }

    /** Reports visible to the current request for one operation. */
    public List<McpReportDefinition> visible(HttpServletRequest request, Resolution resolution,
                                              McpReportDefinition.Operation operation) {
        // Keeps the resolution's insertion order: pool reports, then global, then schema. Within
        // each source, order follows the first appearance of each id.
        List<McpReportDefinition> visible = new ArrayList<McpReportDefinition>();
        for (McpReportDefinition report : resolution.reports().values()) {
            if (authorized(request, report, operation)) {
                visible.add(report);
            }
        }
        return List.copyOf(visible);
    }

    public boolean authorized(HttpServletRequest request, McpReportDefinition report,
                              McpReportDefinition.Operation operation) {
        if (report == null) {
            return false;
        }
        // A report with no rule for the operation is open to every caller.
        McpReportDefinition.AccessRule rule = report.access().rule(operation);
        if (rule == null) {
            return true;
        }
        // A scope rule is enforced only in JWT_SCOPE mode, and only for a principal implementing
        // ScopeResolver.
        if (accessPolicy.mode() == McpAccessMode.JWT_SCOPE && rule.scope() != null) {
            return request != null
                    && request.getUserPrincipal() instanceof ScopeResolver
                    && ((ScopeResolver) request.getUserPrincipal()).doesUserHaveScope(rule.scope());
        }
        // A role is accepted from the container's isUserInRole or from a RolesResolver principal.
        if (accessPolicy.mode() == McpAccessMode.JWT_ROLE && rule.role() != null) {
            return request != null
                    && (request.isUserInRole(rule.role())
                    || request.getUserPrincipal() instanceof RolesResolver
                    && ((RolesResolver) request.getUserPrincipal()).isUserInRole(rule.role()));
        }
        // Reached when the rule does not fit the active mode, for example a role-only rule under
        // JWT_SCOPE, or a rule with neither scope nor role, so such reports are denied.
        return false;
    }

    public McpPoolCatalog.Pool pool(String database) {
        return poolCatalog.pool(database);
    }

    public boolean poolAuthorized(HttpServletRequest request, McpPoolCatalog.Pool pool) {
        return poolCatalog.authorized(request, pool);
    }

    private void selectSource(List<Candidate> candidates, Source source, String database,
                              MutableResolution resolution) {
        // The LinkedHashMap keeps ids in first-seen order. Candidates with no string id are
        // dropped here and claim nothing.
        Map<String, List<Candidate>> groups = new LinkedHashMap<String, List<Candidate>>();
        for (Candidate candidate : candidates) {
            if (candidate.id() != null) {
                groups.computeIfAbsent(candidate.id(), ignored -> new ArrayList<Candidate>()).add(candidate);
            }
        }
        for (Map.Entry<String, List<Candidate>> entry : groups.entrySet()) {
            String id = entry.getKey();
            // An id is claimed before the duplicate and null checks, so even an id that ends up
            // unused still blocks the same id in lower-priority sources.
            if (!resolution.claimed.add(id)) {
                continue;
            }
            List<Candidate> group = entry.getValue();
            // When two definitions in one source share an id, neither is published; a warning
            // gives the count.
            if (group.size() != 1) {
                log.warning(McpMessages.format("MCP_REPORT_DUPLICATE", id, source.messageName(),
                        Integer.toString(group.size())));
                continue;
            }
            McpReportDefinition report = group.get(0).definition();
            // A null definition marks a rejected file or row. Only global reports are filtered by
            // their databases list, while pool and schema reports are kept as they are.
            if (report == null || source == Source.GLOBAL && !applicable(report, database)) {
                continue;
            }
            resolution.reports.put(id, report);
        }
    }

    private static boolean applicable(McpReportDefinition report, String database) {
        // An empty databases list applies everywhere. Otherwise the name is matched without regard
        // to case, so ["HR"] matches "hr".
        if (report.sql().databases().isEmpty()) {
            return true;
        }
        for (String candidate : report.sql().databases()) {
            if (candidate.equalsIgnoreCase(database)) {
                return true;
            }
        }
        return false;
    }

    private Path poolDirectory(String database) {
        Path root = root();
        McpPoolCatalog.Pool pool = pool(database);
        // Resolves to <config>/databases/<pool name>/mcp_reports, using the catalog's pool name
        // rather than the raw argument.
        return root == null || pool == null
                ? null
                : root.resolve(DATABASES_DIRECTORY).resolve(pool.name()).resolve(REPORTS_DIRECTORY);
    }

    private Path globalDirectory() {
        Path root = root();
        return root == null ? null : root.resolve(GLOBAL_DIRECTORY).resolve(REPORTS_DIRECTORY);
    }

    private Path root() {
        return configurationContext == null ? null : configurationContext.folder();
    }

    private boolean globalSchemaReportsEnabled() {
        if (configurationContext == null) {
            return false;
        }
        // Any failure reading global settings counts as disabled, as does an absent key.
        try {
            SecureConfiguration globalSettings = configurationContext.globalSettings();
            return globalSettings != null
                    && Boolean.parseBoolean(globalSettings
                            .get("feature.mcp.schemaReports", "false"));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private List<Candidate> readDirectory(Path directory, Source source) {
        // A missing folder is normal and yields no candidates without a warning.
        if (directory == null || !Files.isDirectory(directory)) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<Candidate>();
        // Lists only the folder's own entries, not subfolders, and sorts the paths so results do
        // not depend on listing order. Files read before a listing failure are still returned.
        try (Stream<Path> files = Files.list(directory)) {
            files.filter(McpReportCatalog::isDefinitionFile)
                    .sorted()
                    .forEach(path -> readFile(path, source, candidates));
        } catch (IOException | RuntimeException e) {
            log.warning(McpMessages.format("MCP_REPORT_SCAN_FAILURE", source.messageName(), message(e)));
        }
        return List.copyOf(candidates);
    }

    private void readFile(Path path, Source source, List<Candidate> candidates) {
        // Declared outside the try so the catch can tell whether the JSON was parsed. If parsing
        // succeeded and only the definition was rejected, the id comes from the parsed object.
        // Otherwise the file is read again to try to recover it.
        JsonObject object = null;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
             JsonReader jsonReader = Json.createReader(reader)) {
            object = jsonReader.readObject();
            candidates.add(new Candidate(candidateId(object),
                    McpReportDefinitionParser.parse(object, accessPolicy.mode())));
        } catch (IOException | RuntimeException e) {
            String id = object == null ? readCandidateId(path) : candidateId(object);
            log.warning(McpMessages.format("MCP_REPORT_DEFINITION_REJECTED", path.getFileName(),
                    source.messageName(), message(e)));
            if (id != null) {
                // A placeholder with no definition still claims the id in selectSource, so a
                // broken pool file hides a global or schema report with the same id.
                candidates.add(new Candidate(id, null));
            }
        }
    }

    private List<Candidate> schemaReports(Connection connection) {
        if (connection == null) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<Candidate>();
        // Rows read before a failure are kept in the returned list.
        try (Statement statement = connection.createStatement();
             ResultSet results = statement.executeQuery(REPORT_QUERY)) {
            while (results.next()) {
                readSchemaDocument(results.getString(1), candidates);
            }
        } catch (SQLException e) {
            // A missing table means the schema has no report table, which is treated as having no
            // reports and is not logged.
            if (!missingTable(e)) {
                log.warning(McpMessages.format("MCP_REPORT_SCHEMA_QUERY_FAILURE", message(e)));
            }
        } catch (RuntimeException e) {
            if (!missingTable(e)) {
                log.warning(McpMessages.format("MCP_REPORT_SCHEMA_QUERY_FAILURE", message(e)));
            }
        }
        return List.copyOf(candidates);
    }

    private void readSchemaDocument(String json, List<Candidate> candidates) {
        // A NULL column value is skipped and claims nothing.
        if (json == null) {
            return;
        }
        JsonObject object = null;
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            object = reader.readObject();
            candidates.add(new Candidate(candidateId(object),
                    McpReportDefinitionParser.parse(object, accessPolicy.mode())));
        } catch (RuntimeException e) {
            String id = object == null ? objectId(json) : candidateId(object);
            log.warning(McpMessages.format("MCP_REPORT_SCHEMA_DEFINITION_REJECTED",
                    id == null ? McpMessages.from("MCP_REPORT_UNKNOWN_ID") : id, message(e)));
            if (id != null) {
                candidates.add(new Candidate(id, null));
            }
        }
    }

    private static boolean isDefinitionFile(Path path) {
        return Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json");
    }

    private static String candidateId(JsonObject object) {
        JsonValue value = object == null ? null : object.get("id");
        // Only a JSON string id counts, so a numeric id gives null and the candidate is later
        // dropped.
        return value != null && value.getValueType() == JsonValue.ValueType.STRING
                ? object.getString("id")
                : null;
    }

    private static String readCandidateId(Path path) {
        try {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
                 JsonReader jsonReader = Json.createReader(reader)) {
                return candidateId(jsonReader.readObject());
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static String objectId(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return candidateId(reader.readObject());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Searches the SQLException next-exception chain and the cause chain, so an ORA-00942 wrapped
     * in another exception is still recognised.
     */
    private static boolean missingTable(Throwable failure) {
        if (failure == null) {
            return false;
        }
        if (failure instanceof SQLException
                && ((SQLException) failure).getErrorCode() == ORACLE_TABLE_OR_VIEW_NOT_FOUND) {
            return true;
        }
        if (failure instanceof SQLException && missingTable(((SQLException) failure).getNextException())) {
            return true;
        }
        return missingTable(failure.getCause());
    }

    private static String message(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, for
        // example "NullPointerException".
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    private enum Source {
        POOL("MCP_REPORT_SOURCE_POOL"),
        GLOBAL("MCP_REPORT_SOURCE_GLOBAL"),
        SCHEMA("MCP_REPORT_SOURCE_SCHEMA");

        private final String messageKey;

        private Source(String messageKey) {
            this.messageKey = messageKey;
        }

        private String messageName() {
            // Gives the localised source name used in log messages.
            return McpMessages.from(messageKey).toString();
        }
    }

    /**
     * A null definition marks an id whose file or row was rejected but that must still be claimed.
     */
    private record Candidate(String id, McpReportDefinition definition) {
    }

    private static final class MutableResolution {
        /**
         * Holds every id processed so far, including rejected, duplicated and non-applicable ones,
         * so it can contain more ids than reports has keys.
         */
        private final Set<String> claimed = new LinkedHashSet<String>();
        private final Map<String, McpReportDefinition> reports = new LinkedHashMap<String, McpReportDefinition>();

        private MutableResolution() {
        }

        /**
         * Continues from an earlier Resolution so its claims keep priority over newly added
         * sources.
         */
        private MutableResolution(Resolution resolution) {
            if (resolution != null) {
                claimed.addAll(resolution.claimed());
                reports.putAll(resolution.reports());
            }
        }

        private Resolution snapshot() {
            // The Resolution copies both collections, so later changes to this builder do not
            // affect a returned snapshot.
            return new Resolution(reports, claimed);
        }
    }

    /** Resolved report definitions and claimed report ids. */
    public static final class Resolution {
        private final Set<String> claimed;
        private final Map<String, McpReportDefinition> reports;

        private Resolution(Map<String, McpReportDefinition> reports, Set<String> claimed) {
            // Unmodifiable copies that keep insertion order, which visible relies on.
            this.reports = Collections.unmodifiableMap(new LinkedHashMap<String, McpReportDefinition>(reports));
            this.claimed = Collections.unmodifiableSet(new LinkedHashSet<String>(claimed));
        }

        public Map<String, McpReportDefinition> reports() {
            return reports;
        }

        public Set<String> claimed() {
            return claimed;
        }

        public McpReportDefinition report(String id) {
            return id == null ? null : reports.get(id);
        }

        /**
         * Can return true for an id that has no report, for example one that was rejected or
         * duplicated.
         */
        public boolean claimed(String id) {
            return id != null && claimed.contains(id);
        }
    }
}
