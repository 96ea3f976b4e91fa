/*
 * Reads custom tool definitions from the global/mcp_tools folder under the configuration folder.
 * load lists the regular .json files in sorted path order and parses each one with
 * CustomSqlToolDefinitionParser under the current access mode. It then drops every definition
 * whose id or display name is shared with another file. Problems never stop loading: a file that
 * cannot be read or parsed is logged and skipped, and a failed directory scan is logged and keeps
 * the files already read. A missing configuration or folder yields an empty list.
 */
package oracle.dbtools.ords.mcp.sql;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(CustomSqlToolLoader.class)
public final class CustomSqlToolLoader {
    static final String MCP_TOOLS_DIRECTORY = "mcp_tools";
    static final String GLOBAL = "global";

    private final ConfigurationContext configurationContext;
    private final McpAccessPolicy accessPolicy;
    private final Log log;

    @Inject
    public CustomSqlToolLoader(ConfigurationContext configurationContext, McpAccessPolicy accessPolicy, Log log) {
        this.configurationContext = configurationContext;
        this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
        this.log = log;
    }

    /**
     * Conflicting files are all dropped, not first-wins: if a.json and b.json both declare the
     * same id, neither loads, while c.json with a unique id and display name is kept. The result
     * keeps the sorted file order.
     */
    public List<CustomSqlToolDefinition> load() {
        Path directory = customSqlDirectory();
        if (directory == null || !Files.isDirectory(directory)) {
            return List.of();
        }
        Map<Path, CustomSqlToolDefinition> definitions = readDefinitions(directory);
        Set<Path> conflicts = conflictingPaths(definitions);
        List<CustomSqlToolDefinition> valid = new ArrayList<>();
        for (Map.Entry<Path, CustomSqlToolDefinition> entry : definitions.entrySet()) {
            if (!conflicts.contains(entry.getKey())) {
                valid.add(entry.getValue());
            }
        }
        return List.copyOf(valid);
    }

    /**
     * Groups file paths under a shared key value, creating the list on first use.
     */
    private static void add(Map<String, List<Path>> groups, String value, Path path) {
        groups.computeIfAbsent(value, ignored -> new ArrayList<>()).add(path);
    }

    /**
     * A file conflicts if it shares either its id or its display name with any other file. A file
     * that clashes on both keys is still in the set only once.
     */
    private Set<Path> conflictingPaths(Map<Path, CustomSqlToolDefinition> definitions) {
        Map<String, List<Path>> ids = new HashMap<>();
        Map<String, List<Path>> displayNames = new HashMap<>();
        for (Map.Entry<Path, CustomSqlToolDefinition> entry : definitions.entrySet()) {
            add(ids, entry.getValue().sql().id(), entry.getKey());
            add(displayNames, entry.getValue().sql().displayName(), entry.getKey());
        }
        Set<Path> conflicts = new HashSet<>();
        rejectConflicts("id", ids, conflicts);
        rejectConflicts("displayName", displayNames, conflicts);
        return conflicts;
    }

    /**
     * Null stands for no configuration folder, which load treats as no tools.
     */
    private Path customSqlDirectory() {
        if (configurationContext == null || configurationContext.folder() == null) {
            return null;
        }
        return configurationContext.folder()
                .resolve(GLOBAL)
                .resolve(MCP_TOOLS_DIRECTORY);
    }

    private static boolean isDefinitionFile(Path path) {
        // Only the file name suffix is checked, and case matters, so FILE.JSON is ignored.
        // Subfolders are not searched because Files.list is not recursive.
        return Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json");
    }

    /**
     * Falls back to the exception's simple class name, so a NullPointerException without a message
     * still gives a readable warning.
     */
    private static String message(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * The map gets an entry only when parsing succeeds. RuntimeException covers both JSON syntax
     * errors and the IllegalArgumentException from validation.
     */
    private void readDefinition(Path path, Map<Path, CustomSqlToolDefinition> definitions) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            definitions.put(path, CustomSqlToolDefinitionParser.parse(reader, accessPolicy.mode(), log));
        } catch (IOException | RuntimeException e) {
            log.warning(McpMessages.format("CUSTOM_SQL_DEFINITION_REJECTED",
                            path.getFileName(),
                            message(e)));
        }
    }

    private Map<Path, CustomSqlToolDefinition> readDefinitions(Path directory) {
        Map<Path, CustomSqlToolDefinition> definitions = new LinkedHashMap<>();
        // Files.list is closed by the try block. An I/O error raised while streaming surfaces as a
        // RuntimeException and is caught here too, and the partly filled map is still returned.
        try (Stream<Path> files = Files.list(directory)) {
            files.filter(CustomSqlToolLoader::isDefinitionFile)
                    .sorted()
                    .forEach(path -> readDefinition(path, definitions));
        } catch (IOException | RuntimeException e) {
            log.warning(McpMessages.format("CUSTOM_SQL_SCAN_FAILURE", message(e)));
        }
        return definitions;
    }

    /**
     * Each key value held by two or more paths adds all of them to conflicts and logs one warning
     * with the field, the value and the file names.
     */
    private void rejectConflicts(String field, Map<String, List<Path>> groups, Set<Path> conflicts) {
        for (Map.Entry<String, List<Path>> entry : groups.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            conflicts.addAll(entry.getValue());
            log.warning(McpMessages.format("CUSTOM_SQL_CONFLICT",
                            field,
                            entry.getKey(),
                            fileNames(entry.getValue())));
        }
    }

    /**
     * Only file names go into the warning, not the full configuration path.
     */
    private static List<Path> fileNames(List<Path> paths) {
        List<Path> names = new ArrayList<>(paths.size());
        for (Path path : paths) {
            names.add(path.getFileName());
        }
        return names;
    }
}
