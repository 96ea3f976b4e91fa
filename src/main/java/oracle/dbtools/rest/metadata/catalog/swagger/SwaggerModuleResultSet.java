/*
 * Turns a module from the metadata loader into an in-memory result set with one row per service,
 * its values held under the column names of COLUMNS. Each row carries the service's declared
 * parameters as a nested params cursor and the module's privilege patterns as a nested patterns
 * cursor. The patterns are flattened once from all privilege mappings, and the same list backs
 * every row's cursor. Module details, when present, fill the comment, ETag and parameter columns;
 * status is always PUBLISHED.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.resource.jdbc.RowsResultSet;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * A module of the REST services metadata loader as the rows of the module metadata query, one row
 * per handler: {@code name}, {@code uri_prefix}, {@code comments}, {@code status},
 * {@code uri_template}, {@code priority}, {@code etag_type}, {@code etag_query},
 * {@code template_comments}, {@code handler_id}, {@code method}, {@code mimes_allowed},
 * {@code handler_comments}, {@code source_type}, {@code source}, the cursor {@code params} of the
 * handler's parameters, {@code module_directly_protected} and the cursor {@code patterns} of the
 * privilege mapping patterns.
 */
public class SwaggerModuleResultSet extends RowsResultSet {
    private static final List<String> COLUMNS = List.of("name", "uri_prefix", "comments", "status", "uri_template",
            "priority", "etag_type", "etag_query", "template_comments", "handler_id", "method", "mimes_allowed",
            "handler_comments", "source_type", "source", "params", "module_directly_protected", "patterns");
    private static final List<String> PARAMETER_COLUMNS = List.of("name", "bind_variable_name", "source_type",
            "param_type", "access_method", "parameter_comments");

    public SwaggerModuleResultSet(final MetadataLoader.OrdsModule module) {
        super(COLUMNS, null);
        final List<Map<String, Object>> patterns = new ArrayList<>();
        // A null mapping list gives empty patterns; each mapping's own pattern list is not null
        // checked.
        if (module.privilegeMappings() != null) {
            for (final MetadataLoader.PrivilegeMapping mapping : module.privilegeMappings()) {
                for (final String pattern : mapping.patterns()) {
                    // Map.of throws NullPointerException on a null pattern.
                    patterns.add(Map.of("pattern", pattern));
                }
            }
        }
        // An empty services list yields a result set with no rows.
        for (final MetadataLoader.Service service : module.services()) {
            final MetadataLoader.ModuleDetails details = service.moduleDetails();
            // A HashMap is used because many of the values below may be null, and Map.of would
            // reject them.
            final Map<String, Object> row = new HashMap<>();
            row.put("name", service.name());
            row.put("uri_prefix", service.basePath());
            row.put("status", "PUBLISHED");
            row.put("uri_template", service.pattern());
            row.put("priority", service.priority());
            row.put("handler_id", service.handlerId());
            // Enum values go in by name; a null enum stays null.
            row.put("method", service.method() == null ? null : service.method().name());
            row.put("source_type", service.sourceType());
            row.put("source", service.source());
            // A value of "1" needs a non-empty privilege list and MODULE granularity; privileges
            // with any other granularity give "0".
            row.put("module_directly_protected", service.privileges() != null && !service.privileges().isEmpty()
                    && service.privilegeGranularity() == MetadataLoader.PrivilegeGranularity.MODULE ? "1" : "0");
            final List<Map<String, Object>> parameters = new ArrayList<>();
            // Without details the comments, handler_comments, etag_type and etag_query keys are
            // never put, and params is an empty cursor.
            if (details != null) {
                row.put("comments", details.description());
                row.put("handler_comments", details.handlerDescription());
                row.put("etag_type", details.etagType() == null ? null : details.etagType().name());
                row.put("etag_query", details.etagQuery());
                if (details.parameters() != null) {
                    for (final MetadataLoader.Parameter p : details.parameters()) {
                        // Insertion order keeps the keys in PARAMETER_COLUMNS order.
                        final Map<String, Object> parameter = new LinkedHashMap<>();
                        parameter.put("name", p.name());
                        parameter.put("bind_variable_name", p.bindVariable());
                        parameter.put("source_type", p.sourceType() == null ? null : p.sourceType().name());
                        parameter.put("param_type", p.parameterType() == null ? null : p.parameterType().name());
                        parameter.put("access_method", p.accessMethod() == null ? null : p.accessMethod().name());
                        parameter.put("parameter_comments", p.description());
                        parameters.add(parameter);
                    }
                }
            }
            row.put("params", cursor(PARAMETER_COLUMNS, parameters));
            // Built per row, but over the one shared patterns list.
            row.put("patterns", cursor(List.of("pattern"), patterns));
            add(row);
        }
    }
}
