/*
 * Copies a loader service and its module details into a single row keyed by COLUMNS. Enum values
 * become their names, the origin list becomes one string, and the parameters are nested through
 * cursor as rows of PARAMETER_COLUMNS. The constructor ends positioned on that row, so callers
 * read its columns without calling next first.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.resource.jdbc.RowsResultSet;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * The handler metadata that a service of the REST services metadata loader carries in its module
 * details, as the one row of the chosen handler query: {@code etag_type}, {@code etag_query},
 * {@code source_type}, {@code mle_env_name}, {@code origins_allowed} (comma separated), the
 * cursor {@code parameters} and {@code source}.
 */
class ModuleResultSet extends RowsResultSet {
    /**
     * The row map below uses exactly these names as its keys.
     */
    private static final List<String> COLUMNS = List.of("etag_type", "etag_query", "source_type", "mle_env_name",
            "origins_allowed", "parameters", "source");
    /**
     * Each parameter map inserts its keys in this same order, which LinkedHashMap keeps.
     */
    private static final List<String> PARAMETER_COLUMNS = List.of("name", "bind_variable_name", "source_type",
            "access_method", "param_type");

    ModuleResultSet(final MetadataLoader.Service service) {
        super(COLUMNS, null);
        final MetadataLoader.ModuleDetails details = service.moduleDetails();
        final Map<String, Object> row = new HashMap<>();
        // Enums are stored by name(), and a null etag type stays null instead of failing.
        row.put("etag_type", details.etagType() == null ? null : details.etagType().name());
        row.put("etag_query", details.etagQuery());
        row.put("source_type", service.sourceType());
        row.put("mle_env_name", details.mleEnv());
        // The allowed origins collapse to one string, so [a, b] gives "a,b"; a null list stays
        // null.
        row.put("origins_allowed", details.originsAllowed() == null ? null : String.join(",", details.originsAllowed()));
        row.put("source", service.source());
        final List<Map<String, Object>> parameters = new ArrayList<>();
        // With null parameters the nested cursor is still added, just with no rows.
        if (details.parameters() != null) {
            for (final MetadataLoader.Parameter p : details.parameters()) {
                final Map<String, Object> parameter = new LinkedHashMap<>();
                parameter.put("name", p.name());
                parameter.put("bind_variable_name", p.bindVariable());
                parameter.put("source_type", p.sourceType() == null ? null : p.sourceType().name());
                parameter.put("access_method", p.accessMethod() == null ? null : p.accessMethod().name());
                parameter.put("param_type", p.parameterType() == null ? null : p.parameterType().name());
                parameters.add(parameter);
            }
        }
        row.put("parameters", cursor(PARAMETER_COLUMNS, parameters));
        add(row);
        try {
            // Moves onto the single added row so its values can be read at once; the checked
            // SQLException is rethrown unchecked because the constructor declares none.
            next();
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
