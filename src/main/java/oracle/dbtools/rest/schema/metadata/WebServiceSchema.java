package oracle.dbtools.rest.schema.metadata;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * The REST enabled tables and views of a schema, with their columns, primary and foreign keys and
 * the privilege that protects each (the privilege mapped to the most specific pattern that matches
 * the object's path, {@code /<alias>/}), as the GraphQL endpoint builds its schema from them.
 */
public final class WebServiceSchema {
    /**
     * An object without an alias gets its object name in lower case.
     */
    private static final String ENABLED_OBJECTS = "SELECT PARSING_OBJECT, NVL(OBJECT_ALIAS, LOWER(PARSING_OBJECT)) OBJECT_ALIAS "
            + "FROM ORDS_METADATA.USER_ORDS_ENABLED_OBJECTS WHERE STATUS = 'ENABLED' AND TYPE IN ('TABLE', 'VIEW')";
    /**
     * Same filter as the listing, narrowed to one object by a bind.
     */
    private static final String ENABLED_OBJECT = ENABLED_OBJECTS + " AND PARSING_OBJECT = ?";
    /** The privileges mapped to patterns matching a path, the most specific first, with their roles */
    private static final String PRIVILEGES_FOR_PATH = "SELECT p.NAME, pm.PATTERN, r.NAME ROLE_NAME "
            + "FROM ORDS_METADATA.USER_ORDS_PRIVILEGES p "
            + "JOIN ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS pm ON pm.PRIVILEGE_ID = p.ID "
            + "LEFT JOIN ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES pr ON pr.PRIVILEGE_ID = p.ID "
            + "LEFT JOIN ORDS_METADATA.USER_ORDS_ROLES r ON r.ID = pr.ROLE_ID "
            + "WHERE INSTR(?, TRIM(TRAILING '*' FROM pm.PATTERN)) = 1 ORDER BY pm.PATTERN DESC, p.NAME";

    private final Map<String, EnabledObject> objects;

    /**
     * Readers get a view that cannot be changed through this instance.
     */
    private WebServiceSchema(final Map<String, EnabledObject> objects) {
        this.objects = Collections.unmodifiableMap(objects);
    }

    /**
     * @param conn a connection to the schema
     * @return the REST enabled objects of the schema
     * @throws SQLException the metadata cannot be read
     */
    public static WebServiceSchema read(final Connection conn) throws SQLException {
        // A TreeMap keyed by object name fixes the order of the JSON output.
        final Map<String, EnabledObject> objects = new TreeMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(ENABLED_OBJECTS); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                objects.put(rs.getString(1), new EnabledObject(rs.getString(1), rs.getString(2)));
            }
        }
        // Details are read after the listing's result set is closed, so only one query is open at
        // a time.
        for (final EnabledObject object : objects.values()) {
            object.read(conn);
        }
        return new WebServiceSchema(objects);
    }

    /**
     * @param conn a connection to the schema
     * @param names the names of objects to read again
     * @return these objects with the named ones read again: those no longer enabled are left out
     * @throws SQLException the metadata cannot be read
     */
    public WebServiceSchema refresh(final Connection conn, final Set<String> names) throws SQLException {
        // Works on a copy, so this instance, which the cache may still hand out, stays unchanged.
        final Map<String, EnabledObject> refreshed = new TreeMap<>(objects);
        for (final String name : names) {
            // Removed first, so a name no longer enabled stays absent.
            refreshed.remove(name);
            try (PreparedStatement stmt = conn.prepareStatement(ENABLED_OBJECT)) {
                stmt.setString(1, name);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        final EnabledObject object = new EnabledObject(rs.getString(1), rs.getString(2));
                        object.read(conn);
                        refreshed.put(name, object);
                    }
                }
            }
        }
        return new WebServiceSchema(refreshed);
    }

    /**
     * @param json the JSON writers
     * @param principal the user, null when not authenticated
     * @return the objects the user may access, as JSON: {@code {"objects": [{"name", "columns": [{"name",
     *         "type"}], "primaryKey": [column], "foreignKeys": [{"columns", "references", "referencedColumns"}]}]}},
     *         the types being {@link java.sql.Types} codes
     * @throws IOException the JSON cannot be written
     */
    public String getWebServiceMetadata(final JSONStreams json, final PartyPrincipal principal) throws IOException {
        final StringWriter text = new StringWriter();
        try (JSONWriter writer = json.jsonWriter(text)) {
            writer.startObject().propertyName("objects").startArray();
            for (final EnabledObject object : objects.values()) {
                // Objects the principal cannot access are left out of the output, not reported.
                if (object.canAccess(principal)) {
                    object.write(writer);
                }
            }
            writer.endArray().endObject();
        }
        return text.toString();
    }

    /**
     * @param name the name of an object
     * @return true when the object is REST enabled
     */
    public boolean containsEnabledObject(final String name) {
        return objects.containsKey(name);
    }

    /**
     * @param name the name of a REST enabled object
     * @param principal the user, null when not authenticated
     * @return true when the object is not protected, or the user holds the privilege protecting it
     */
    public boolean canAccess(final String name, final PartyPrincipal principal) {
        final EnabledObject object = objects.get(name);
        // An unknown name is never accessible.
        return object != null && object.canAccess(principal);
    }

    private static final class EnabledObject {
        private final String name;
        private final String alias;
        private final Map<String, Integer> columns = new LinkedHashMap<>();
        private final Map<Short, String> primaryKey = new TreeMap<>();
        private final Map<String, ForeignKey> foreignKeys = new LinkedHashMap<>();
        /** The privilege protecting the object, null when it is not protected */
        private String privilege;
        private final List<String> roles = new ArrayList<>();

        EnabledObject(final String name, final String alias) {
            this.name = name;
            this.alias = alias;
        }

        void read(final Connection conn) throws SQLException {
            final DatabaseMetaData metaData = conn.getMetaData();
            final String schema = conn.getSchema();
            // getColumns takes a name pattern, so '_' or '%' in a name can match other tables. The
            // TABLE_NAME check keeps exact matches only.
            try (ResultSet rs = metaData.getColumns(conn.getCatalog(), schema, name, null)) {
                while (rs.next()) {
                    if (name.equals(rs.getString("TABLE_NAME"))) {
                        columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                    }
                }
            }
            try (ResultSet rs = metaData.getPrimaryKeys(conn.getCatalog(), schema, name)) {
                while (rs.next()) {
                    // Keyed by KEY_SEQ, so key columns come out in key order whatever the row
                    // order.
                    primaryKey.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            try (ResultSet rs = metaData.getImportedKeys(conn.getCatalog(), schema, name)) {
                while (rs.next()) {
                    // Rows are grouped by constraint name. A multi-column key adds one column pair
                    // per row, keeping columns and referenced columns paired by position.
                    foreignKeys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ForeignKey()).add(rs);
                }
            }
            try (PreparedStatement stmt = conn.prepareStatement(PRIVILEGES_FOR_PATH)) {
                // Example: alias emp gives the path '/emp/'.
                stmt.setString(1, '/' + alias + '/');
                try (ResultSet rs = stmt.executeQuery()) {
                    String pattern = null;
                    while (rs.next()) {
                        // The first row fixes the privilege and pattern: the most specific
                        // pattern, and for equal patterns the first privilege name.
                        if (privilege == null) {
                            privilege = rs.getString(1);
                            pattern = rs.getString(2);
                        }
                        // Only roles of that first privilege and pattern are kept. A null role
                        // from the outer joins means the privilege has no roles.
                        if (privilege.equals(rs.getString(1)) && pattern.equals(rs.getString(2)) && rs.getString(3) != null) {
                            roles.add(rs.getString(3));
                        }
                    }
                }
            }
        }

        /**
         * No privilege means open to all, and an anonymous user is refused. With a privilege but
         * no roles, any authenticated user is allowed. Otherwise the user must hold a matching
         * role, and a principal without roles is refused.
         */
        boolean canAccess(final PartyPrincipal principal) {
            if (privilege == null) {
                return true;
            }
            if (principal == null) {
                return false;
            }
            if (roles.isEmpty()) {
                return true;
            }
            if (principal instanceof HasRolesPrincipal) {
                for (final String role : ((HasRolesPrincipal) principal).roles()) {
                    if (roles.contains(role)) {
                        return true;
                    }
                }
            }
            return false;
        }

        void write(final JSONWriter writer) {
            writer.startObject().property("name", name).propertyName("columns").startArray();
            for (final Map.Entry<String, Integer> column : columns.entrySet()) {
                writer.startObject().property("name", column.getKey()).property("type", column.getValue()).endObject();
            }
            writer.endArray().propertyName("primaryKey").startArray();
            primaryKey.values().forEach(writer::value);
            writer.endArray().propertyName("foreignKeys").startArray();
            for (final ForeignKey key : foreignKeys.values()) {
                writer.startObject().property("references", key.references).propertyName("columns").startArray();
                key.columns.forEach(writer::value);
                writer.endArray().propertyName("referencedColumns").startArray();
                key.referencedColumns.forEach(writer::value);
                writer.endArray().endObject();
            }
            writer.endArray().endObject();
        }
    }

    private static final class ForeignKey {
        private String references;
        private final List<String> columns = new ArrayList<>();
        private final List<String> referencedColumns = new ArrayList<>();

        void add(final ResultSet rs) throws SQLException {
            // Overwritten on every row; all rows of one key name refer to the same table.
            references = rs.getString("PKTABLE_NAME");
            columns.add(rs.getString("FKCOLUMN_NAME"));
            referencedColumns.add(rs.getString("PKCOLUMN_NAME"));
        }
    }
}
