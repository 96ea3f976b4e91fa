package oracle.dbtools.rest.metadata.catalog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.resource.jdbc.RowsResultSet;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * The published services of the REST services metadata as a result set, one row per service:
 * columns {@code name}, {@code base_path}, {@code pattern}, {@code type} (of a REST enabled
 * object), {@code source_type}, {@code source}, {@code method}, {@code module_id} and
 * {@code handler_id}. For the services of a REST enabled object the rows also give the object's
 * dictionary metadata ({@code parsing_schema}, {@code json_schema}, and the cursors
 * {@code dv_pks} and {@code params}) and its protection ({@code module_directly_protected},
 * and the cursor {@code patterns} of the privilege mapping patterns).
 */
public class ServiceResultSet extends RowsResultSet {
    private static final List<String> OBJECT_COLUMNS = List.of("name", "base_path", "pattern", "type", "source_type",
            "source", "method", "module_id", "handler_id", "parsing_schema", "json_schema", "dv_pks", "params",
            "module_directly_protected", "patterns");

    /**
     * @param services the services
     * @param conn the connection of the metadata
     * @param cols the columns of the result set
     */
    public ServiceResultSet(final List<MetadataLoader.Service> services, final Connection conn, final List<String> cols) {
        // One row per service, in list order; cols names the result set's columns.
        super(cols, conn);
        for (final MetadataLoader.Service service : services) {
            add(service(service));
        }
    }

    /**
     * @param module the services of a REST enabled object and the privilege mappings of its path
     * @param metadata the dictionary metadata of the object: its parsing schema (a procedure,
     *        function or package), its columns (a table or view, before database 23), or one row
     *        of its JSON schema and the cursors of its key and columns (a table or view, 23 and
     *        later)
     * @param has23Columns true when the metadata is the one row of database 23 and later
     * @throws SQLException if the metadata cannot be read
     */
    public ServiceResultSet(final MetadataLoader.OrdsModule module, final ResultSet metadata, final boolean has23Columns)
            throws SQLException {
        // The connection comes from the statement of metadata, and is null when the metadata has
        // no statement.
        super(OBJECT_COLUMNS, metadata.getStatement() == null ? null : metadata.getStatement().getConnection());
        final Map<String, Object> object = new LinkedHashMap<>();
        List<Map<String, Object>> params = List.of();
        List<String> paramColumns = List.of();
        List<Map<String, Object>> keys = List.of();
        List<String> keyColumns = List.of();
        // The shape of metadata is decided by the flag first, then by a parsing_schema column;
        // anything else is read as the object's column list.
        if (has23Columns) {
            // Only the first row is read. With no row, json_schema is left out and both cursors
            // stay empty.
            if (metadata.next()) {
                object.put("json_schema", metadata.getString("json_schema"));
                // The nested cursors are copied into lists and closed before any service row is
                // built. A null cursor gives no columns and no rows.
                try (ResultSet rs = (ResultSet) metadata.getObject("dv_pks")) {
                    keyColumns = columns(rs);
                    keys = rows(rs);
                }
                try (ResultSet rs = (ResultSet) metadata.getObject("params")) {
                    paramColumns = columns(rs);
                    params = rows(rs);
                }
            }
        } else if (columns(metadata).stream().anyMatch("parsing_schema"::equalsIgnoreCase)) {
            if (metadata.next()) {
                object.put("parsing_schema", metadata.getString("parsing_schema"));
            }
        } else {
            // Each metadata row becomes a row of the params cursor. The metadata is read to its
            // end but not closed here.
            paramColumns = columns(metadata);
            params = rows(metadata);
        }
        // The patterns of all mappings are flattened into one list, duplicates kept, and that one
        // list backs the patterns cursor of every row.
        final List<Map<String, Object>> patterns = new ArrayList<>();
        if (module.privilegeMappings() != null) {
            for (final MetadataLoader.PrivilegeMapping mapping : module.privilegeMappings()) {
                for (final String pattern : mapping.patterns()) {
                    patterns.add(Map.of("pattern", pattern));
                }
            }
        }
        // Every service row gets the same object metadata, keys, params and patterns; only the
        // service fields and the protection flag differ.
        for (final MetadataLoader.Service service : module.services()) {
            final Map<String, Object> row = service(service);
            row.putAll(object);
            row.put("dv_pks", cursor(keyColumns, keys));
            row.put("params", cursor(paramColumns, params));
            row.put("patterns", cursor(List.of("pattern"), patterns));
            // "1" only when the service itself has a non-empty privilege list; a null or empty
            // list gives "0".
            row.put("module_directly_protected",
                    service.privileges() != null && !service.privileges().isEmpty() ? "1" : "0");
            add(row);
        }
    }

    private static Map<String, Object> service(final MetadataLoader.Service service) {
        final Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", service.name());
        row.put("base_path", service.basePath());
        row.put("pattern", service.pattern());
        row.put("type", service.objectType() == null ? null : service.objectType().name());
        row.put("source_type", service.sourceType());
        row.put("source", service.source());
        row.put("method", service.method() == null ? null : service.method().name());
        row.put("module_id", service.moduleId());
        row.put("handler_id", service.handlerId());
        return row;
    }

    /**
     * Labels rather than names, so column aliases are kept; a null result set gives an empty list.
     */
    private static List<String> columns(final ResultSet rs) throws SQLException {
        final List<String> columns = new ArrayList<>();
        if (rs != null) {
            final ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i));
            }
        }
        return columns;
    }

    /**
     * Reads rs to its end. A duplicate label keeps the later column's value, and a null result set
     * gives no rows.
     */
    private static List<Map<String, Object>> rows(final ResultSet rs) throws SQLException {
        final List<Map<String, Object>> rows = new ArrayList<>();
        if (rs != null) {
            final List<String> columns = columns(rs);
            while (rs.next()) {
                final Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    row.put(columns.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
