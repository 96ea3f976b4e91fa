/*
 * Stand-in for the document store library (not used here): the collections of a schema kept as
 * tables of the database (H2 through the oracle.jdbc stand-in). Each collection is a table with
 * its key, content (binary JSON), version, last-modified and created columns; the schema's
 * catalog table USER_SODA_COLLECTIONS names the collections with their metadata, and
 * USER_SODA_INDEXES holds their index specifications. Written from the calls of part 019.
 */
package oracle.soda.rdbms.impl;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

public class OracleDatabaseImpl implements OracleDatabase {

    static final String CATALOG = "USER_SODA_COLLECTIONS";
    static final String INDEXES = "USER_SODA_INDEXES";

    /**
     * The metadata of a collection created without any: a VARCHAR2 key taken from the document's
     * _id (an ObjectId generated when missing), content in a JSON column.
     */
    private static final String DEFAULT_METADATA =
        "{\"keyColumn\":{\"name\":\"ID\",\"sqlType\":\"VARCHAR2\",\"maxLength\":255,\"assignmentMethod\":\"EMBEDDED_OID\"},"
        + "\"contentColumn\":{\"name\":\"DATA\",\"sqlType\":\"JSON\"},"
        + "\"versionColumn\":{\"name\":\"VERSION\",\"method\":\"UUID\"},"
        + "\"lastModifiedColumn\":{\"name\":\"LAST_MODIFIED\"},"
        + "\"creationTimeColumn\":{\"name\":\"CREATED_ON\"},\"readOnly\":false}";

    private final OracleConnection conn;
    private final CacheOfDescriptorCaches cache;
    private final String schema;
    private volatile Statement running;
    private volatile String lastSql;

    public OracleDatabaseImpl(OracleConnection conn, CacheOfDescriptorCaches cache, String schema,
                              MetricsCollector metrics, JsonFactoryProvider provider, boolean strict) {
        this.conn = conn;
        this.cache = cache;
        this.schema = schema;
    }

    Connection getConnection() {
        return conn;
    }

    /**
     * The schema given, or the default one for null.
     */
    String schema(String given) {
        return given == null ? schema : given;
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    static String table(String schema, String name) {
        return quote(schema) + "." + quote(name);
    }

    // ------------------------------------------------------------------ running statements

    PreparedStatement prepare(String sql) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        running = stmt;
        lastSql = sql;
        return stmt;
    }

    /**
     * The id of a statement: a hash of its text, as 13 base-32 digits.
     */
    static String sqlId(String sql) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(sql.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            long bits = java.nio.ByteBuffer.wrap(hash).getLong() >>> 1;
            for (int i = 0; i < 13; i++) {
                id.append("0123456789abcdfghjkmnpqrstuvwxyz".charAt((int) (bits & 31)));
                bits >>>= 5;
            }
            return id.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The id of the last statement run for this database.
     */
    String lastSqlId() {
        String sql = lastSql;
        return sql == null ? null : sqlId(sql);
    }

    void done(Statement stmt) {
        if (running == stmt) {
            running = null;
        }
    }

    /**
     * Cancels the statement running for this database, if any.
     */
    public void cancelOperation() {
        Statement stmt = running;
        if (stmt != null) {
            try {
                stmt.cancel();
            } catch (SQLException e) {
                // the statement ended meanwhile
            }
        }
    }

    public void setJsonFactory(Object factory) {
        // documents are always read and written with the JSON tree of this stand-in
    }

    // ------------------------------------------------------------------ catalog

    private boolean hasCatalog(String schemaName) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, schemaName, CATALOG, null)) {
            return rs.next();
        }
    }

    private void createCatalog(String schemaName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS " + table(schemaName, CATALOG)
                + " (URI_NAME VARCHAR(255) PRIMARY KEY, OBJECT_NAME VARCHAR(255) NOT NULL, JSON_DESCRIPTOR VARCHAR(4000) NOT NULL)");
            stmt.execute("CREATE TABLE IF NOT EXISTS " + table(schemaName, INDEXES)
                + " (URI_NAME VARCHAR(255) NOT NULL, INDEX_NAME VARCHAR(255) NOT NULL, SPEC VARCHAR(4000) NOT NULL,"
                + " PRIMARY KEY (URI_NAME, INDEX_NAME))");
        }
    }

    private CollectionDescriptor readDescriptor(String name, String schemaName) throws SQLException {
        if (cache != null) {
            CollectionDescriptor cached = cache.get(schemaName, name);
            if (cached != null) {
                return cached;
            }
        }
        if (!hasCatalog(schemaName)) {
            return null;
        }
        try (PreparedStatement stmt = conn.prepareStatement(
            "SELECT JSON_DESCRIPTOR FROM " + table(schemaName, CATALOG) + " WHERE URI_NAME = ?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                CollectionDescriptor desc = new CollectionDescriptor(name, rs.getString(1));
                if (cache != null) {
                    cache.put(schemaName, name, desc);
                }
                return desc;
            }
        }
    }

    /**
     * The collection, or null when the schema has none of that name.
     */
    public OracleCollectionImpl openCollection(String name, String schemaName) throws OracleException {
        try {
            CollectionDescriptor desc = readDescriptor(name, schema(schemaName));
            return desc == null ? null : new TableCollectionImpl(this, desc);
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    /**
     * As openCollection; the descriptor cache has no time limit here.
     */
    public OracleCollectionImpl openCollection(String name, long cacheTimeout, String schemaName) throws OracleException {
        return openCollection(name, schemaName);
    }

    /**
     * Creates the collection, or opens it when it exists. The metadata (JSON text) names the
     * columns; null takes the default.
     */
    public OracleCollectionImpl createCollection(String name, String metadata, String mode, String schemaName)
        throws OracleException {
        String s = schema(schemaName);
        OracleCollectionImpl existing = openCollection(name, s);
        // An existing collection is returned whatever metadata is passed in this stub; the real
        // library raises an error when the given metadata does not match that of the existing
        // collection.
        if (existing != null) {
            return existing;
        }
        OracleJsonObject meta = JsonTree.parseText(new StringReader(metadata == null ? DEFAULT_METADATA : metadata))
            .asJsonObject();
        meta.put("schemaName", s);
        if (!meta.containsKey("tableName") && !meta.containsKey("viewName") && !meta.containsKey("dualityViewName")) {
            meta.put("tableName", name);
        }
        CollectionDescriptor desc = new CollectionDescriptor(name, meta.toString());
        // Metadata that names a view or duality view is refused here, while the real library can
        // map a collection onto an existing view.
        if (desc.isView()) {
            throw new OracleException("collections over views are not supported by this database");
        }
        try {
            createCatalog(s);
            try (Statement stmt = conn.createStatement()) {
                // The key column is always VARCHAR(255) and the content column always BLOB here,
                // whatever sqlType and maxLength the metadata gives (JSON for the content in the
                // default metadata); the real library creates the columns with the types the
                // metadata names.
                stmt.execute("CREATE TABLE " + table(s, desc.getDbObjectName()) + " ("
                    + quote(desc.getKeyColumnName()) + " VARCHAR(255) NOT NULL PRIMARY KEY, "
                    + quote(desc.getContentColumnName()) + " BLOB"
                    + column(desc.getVersionColumnName(), "VARCHAR(255)")
                    + column(desc.getLastModifiedColumnName(), "TIMESTAMP")
                    + column(desc.getCreationTimeColumnName(), "TIMESTAMP") + ")");
            }
            try (PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO " + table(s, CATALOG) + " (URI_NAME, OBJECT_NAME, JSON_DESCRIPTOR) VALUES (?, ?, ?)")) {
                stmt.setString(1, name);
                stmt.setString(2, desc.getDbObjectName());
                stmt.setString(3, desc.getDescription());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return new TableCollectionImpl(this, desc);
    }

    private static String column(String name, String type) {
        return name == null ? "" : ", " + quote(name) + " " + type;
    }

    /**
     * Names of the collections from startName on, at most limit of them (0: all).
     */
    public List<String> getCollectionNames(String startName, int limit, String schemaName) throws OracleException {
        return names(startName, limit, 0, schema(schemaName));
    }

    private List<String> names(String startName, int limit, int skip, String schemaName) throws OracleException {
        List<String> names = new ArrayList<>();
        try {
            if (!hasCatalog(schemaName)) {
                return names;
            }
            try (PreparedStatement stmt = conn.prepareStatement("SELECT URI_NAME FROM " + table(schemaName, CATALOG)
                + " WHERE URI_NAME >= ? ORDER BY URI_NAME")) {
                stmt.setString(1, startName == null ? "" : startName);
                try (ResultSet rs = stmt.executeQuery()) {
                    int row = 0;
                    while (rs.next() && (limit <= 0 || names.size() < limit)) {
                        if (row++ >= skip) {
                            names.add(rs.getString(1));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return names;
    }

    public List<CollectionDescriptor> loadCollections(String schemaName) throws OracleException {
        List<CollectionDescriptor> list = new ArrayList<>();
        String s = schema(schemaName);
        try {
            if (!hasCatalog(s)) {
                return list;
            }
            try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT URI_NAME, JSON_DESCRIPTOR FROM " + table(s, CATALOG) + " ORDER BY URI_NAME");
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(new CollectionDescriptor(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return list;
    }

    /**
     * Forgets the cached descriptor of a collection (renamed or dropped).
     */
    public void removeCollectionFromCaches(OracleCollectionImpl collection, String schemaName) {
        if (cache != null) {
            cache.remove(schema(schemaName), collection.getOptions().getName());
        }
    }

    /**
     * Removes a collection from the catalog and the cache, after its table is dropped.
     */
    void uncatalog(CollectionDescriptor desc) throws SQLException {
        String s = desc.getDbSchema();
        for (String t : new String[] { CATALOG, INDEXES }) {
            try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + table(s, t) + " WHERE URI_NAME = ?")) {
                stmt.setString(1, desc.getName());
                stmt.executeUpdate();
            }
        }
        if (cache != null) {
            cache.remove(s, desc.getName());
        }
    }

    @Override
    public OracleDatabaseAdmin admin() {
        return new OracleDatabaseAdmin() {
            @Override
            public List<String> getCollectionNames() throws OracleException {
                return names(null, 0, 0, schema);
            }

            @Override
            public List<String> getCollectionNames(int limit) throws OracleException {
                return names(null, limit, 0, schema);
            }

            @Override
            public List<String> getCollectionNames(int limit, int skip) throws OracleException {
                return names(null, limit, skip, schema);
            }
        };
    }

    // ------------------------------------------------------------------ documents

    @Override
    public OracleDocument createDocumentFromString(String content) {
        return OracleDocumentImpl.fromText(null, content);
    }

    @Override
    public OracleDocument createDocumentFromString(String key, String content) {
        return OracleDocumentImpl.fromText(key, content);
    }

    @Override
    public OracleDocument createDocumentFrom(Object content) throws OracleException {
        return createDocumentFrom(null, content);
    }

    /**
     * A document from a JSON value, a binary image (byte[]) or JSON text.
     */
    @Override
    public OracleDocument createDocumentFrom(String key, Object content) throws OracleException {
        if (content instanceof OracleJsonValue) {
            return new OracleDocumentImpl(key, JsonTree.encode((OracleJsonValue) content), true);
        }
        if (content instanceof jakarta.json.JsonValue) {
            return new OracleDocumentImpl(key, JsonTree.encode(JsonTree.fromJakarta((jakarta.json.JsonValue) content)), true);
        }
        if (content instanceof byte[]) {
            return new OracleDocumentImpl(key, (byte[]) content, JsonTree.isBinary((byte[]) content));
        }
        if (content instanceof String) {
            return OracleDocumentImpl.fromText(key, (String) content);
        }
        throw new OracleException("unsupported document content " + content);
    }

    /**
     * Codecs of the binary JSON format, whose document form is the value tree.
     */
    public DocumentCodecFactory getCodecFactory() {
        return new DocumentCodecFactory() {
            @Override
            public DocumentCodec getCodec() {
                return new DocumentCodec<OracleJsonValue>(factoryProvider) {
                    @Override
                    public OracleJsonValue getDocument() {
                        if (doc == null && image != null) {
                            doc = JsonTree.decode(ByteBuffer.wrap(image));
                        }
                        return (OracleJsonValue) doc;
                    }

                    @Override
                    public byte[] getImage() {
                        if (image == null && doc != null) {
                            image = JsonTree.encode((OracleJsonValue) doc);
                        }
                        return image;
                    }
                };
            }
        };
    }
}
