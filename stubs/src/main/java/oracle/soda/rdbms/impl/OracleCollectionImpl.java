/*
 * Stand-in for the document store library (see OracleDatabaseImpl): a collection stored in a
 * table, and the reads and writes of its rows.
 */
package oracle.soda.rdbms.impl;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.jdbc.driver.json.tree.OracleJsonBinaryImpl;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

public class OracleCollectionImpl implements OracleCollection {

    /**
     * Error number of a missing index.
     */
    private static final int INDEX_NOT_FOUND = 1418;

    private static final SecureRandom RANDOM = new SecureRandom();

    final OracleDatabaseImpl db;
    final CollectionDescriptor desc;

    OracleCollectionImpl(OracleDatabaseImpl db, CollectionDescriptor desc) {
        this.db = db;
        this.desc = desc;
    }

    public CollectionDescriptor getOptions() {
        return desc;
    }

    /**
     * Whether the content is checked as strict JSON (a JSON type column).
     */
    public boolean getStrictMode() {
        return desc.hasJsonType();
    }

    /**
     * Whether keys are object ids taken from (or generated into) the document's _id.
     */
    public boolean usesObjectIdKeys() {
        return "EMBEDDED_OID".equals(desc.getKeyAssignmentMethod());
    }

    String table() {
        return OracleDatabaseImpl.table(desc.getDbSchema(), desc.getDbObjectName());
    }

    String keyColumn() {
        return OracleDatabaseImpl.quote(desc.getKeyColumnName());
    }

    String contentColumn() {
        return OracleDatabaseImpl.quote(desc.getContentColumnName());
    }

    @Override
    public OracleOperationBuilder find() {
        return new OracleOperationBuilderImpl(this);
    }

    // ------------------------------------------------------------------ rows

    /**
     * A row read: its key and content.
     */
    static final class Row {
        final String key;
        final byte[] image;
        private OracleJsonValue value;

        Row(String key, byte[] image) {
            this.key = key;
            this.image = image;
        }

        OracleJsonValue value() {
            if (value == null && image != null) {
                value = JsonTree.decode(ByteBuffer.wrap(image));
            }
            return value;
        }
    }

    /**
     * The rows a statement selects (key, content).
     */
    List<Row> query(PreparedStatement stmt) throws SQLException {
        List<Row> rows = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                rows.add(new Row(rs.getString(1), rs.getBytes(2)));
            }
        } finally {
            db.done(stmt);
        }
        return rows;
    }

    /**
     * A new key for a document that has none: an object id (its hex text), or a UUID.
     */
    private String newKey() {
        if (usesObjectIdKeys()) {
            byte[] id = new byte[12];
            RANDOM.nextBytes(id);
            int seconds = (int) (System.currentTimeMillis() / 1000);
            id[0] = (byte) (seconds >>> 24);
            id[1] = (byte) (seconds >>> 16);
            id[2] = (byte) (seconds >>> 8);
            id[3] = (byte) seconds;
            return HexFormat.of().formatHex(id);
        }
        // Every key assignment method other than EMBEDDED_OID and CLIENT gets a random UUID as 32
        // upper-case hex digits in this stub, SEQUENCE included, unlike the real library, which
        // takes the next value of the database sequence that the metadata names for that method.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * The key an object id _id in the content gives (its hex text), where keys are object ids;
     * null otherwise.
     */
    private String embeddedKey(OracleDocument doc) {
        OracleJsonValue value = ((OracleDocumentImpl) doc).getValue();
        if (usesObjectIdKeys() && value != null && value.getOracleJsonType() == OracleJsonValue.OracleJsonType.OBJECT
            && value.asJsonObject().get("_id") instanceof OracleJsonBinary id && id.isId()) {
            return HexFormat.of().formatHex(id.getBytes());
        }
        return null;
    }

    /**
     * The content to store: the binary image, with a generated object id put in as _id.
     */
    private byte[] contentFor(OracleDocument doc, String key, boolean generated) {
        OracleDocumentImpl d = (OracleDocumentImpl) doc;
        if (generated && usesObjectIdKeys()) {
            OracleJsonValue value = d.getValue();
            if (value != null && value.getOracleJsonType() == OracleJsonValue.OracleJsonType.OBJECT
                && !value.asJsonObject().containsKey("_id")) {
                value.asJsonObject().put("_id", new OracleJsonBinaryImpl(HexFormat.of().parseHex(key), true));
                return JsonTree.encode(value);
            }
        }
        return d.getImage();
    }

    private String versionColumns(boolean insert) {
        StringBuilder sb = new StringBuilder();
        if (desc.getVersionColumnName() != null) {
            sb.append(", ").append(OracleDatabaseImpl.quote(desc.getVersionColumnName()));
        }
        if (desc.getLastModifiedColumnName() != null) {
            sb.append(", ").append(OracleDatabaseImpl.quote(desc.getLastModifiedColumnName()));
        }
        if (insert && desc.getCreationTimeColumnName() != null) {
            sb.append(", ").append(OracleDatabaseImpl.quote(desc.getCreationTimeColumnName()));
        }
        return sb.toString();
    }

    private int bindVersion(PreparedStatement stmt, int index, boolean insert) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (desc.getVersionColumnName() != null) {
            // The version is always a fresh random UUID in this stub, whatever method the
            // versionColumn metadata names; the real library computes it by that method, for
            // example a hash of the content for SHA256 or an incrementing number for SEQUENTIAL.
            stmt.setString(++index, UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        if (desc.getLastModifiedColumnName() != null) {
            stmt.setTimestamp(++index, now);
        }
        if (insert && desc.getCreationTimeColumnName() != null) {
            stmt.setTimestamp(++index, now);
        }
        return index;
    }

    /**
     * Inserts a document; its key, or a generated one, is returned in a document without content.
     */
    OracleDocument insertOne(OracleDocument doc) throws OracleException {
        if (desc.isView() || desc.isReadOnly()) {
            throw new OracleException("collection " + desc.getName() + " is read-only");
        }
        String key = doc.getKey() != null ? doc.getKey() : embeddedKey(doc);
        boolean generated = key == null;
        if (generated) {
            if ("CLIENT".equals(desc.getKeyAssignmentMethod())) {
                throw new OracleException("a key is needed for collection " + desc.getName());
            }
            key = newKey();
        }
        String cols = versionColumns(true);
        int extra = cols.isEmpty() ? 0 : cols.split(",").length - 1;
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table()).append(" (").append(keyColumn())
            .append(", ").append(contentColumn()).append(cols).append(") VALUES (?, ?");
        for (int i = 0; i < extra; i++) {
            sql.append(", ?");
        }
        sql.append(")");
        try (PreparedStatement stmt = db.prepare(sql.toString())) {
            stmt.setString(1, key);
            stmt.setBytes(2, contentFor(doc, key, generated));
            bindVersion(stmt, 2, true);
            stmt.executeUpdate();
            db.done(stmt);
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return new OracleDocumentImpl(key, null, true);
    }

    /**
     * Replaces the content of the document with the key; false when there is none.
     */
    boolean updateOne(String key, byte[] image) throws OracleException {
        String cols = versionColumns(false);
        StringBuilder sql = new StringBuilder("UPDATE ").append(table()).append(" SET ").append(contentColumn())
            .append(" = ?");
        for (String c : cols.isEmpty() ? new String[0] : cols.substring(2).split(", ")) {
            sql.append(", ").append(c).append(" = ?");
        }
        sql.append(" WHERE ").append(keyColumn()).append(" = ?");
        try (PreparedStatement stmt = db.prepare(sql.toString())) {
            stmt.setBytes(1, image);
            int index = bindVersion(stmt, 1, false);
            stmt.setString(index + 1, key);
            int n = stmt.executeUpdate();
            db.done(stmt);
            return n > 0;
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    int deleteOne(String key) throws OracleException {
        try (PreparedStatement stmt = db.prepare("DELETE FROM " + table() + " WHERE " + keyColumn() + " = ?")) {
            stmt.setString(1, key);
            int n = stmt.executeUpdate();
            db.done(stmt);
            return n;
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    /**
     * The options map is ignored, and the document returned carries only the key: the version,
     * last-modified and creation times written by the insert are not read back, whereas the real
     * insertAndGet returns them in the result document.
     */
    @Override
    public OracleDocument insertAndGet(OracleDocument document, Map<String, ?> options) throws OracleException {
        return insertOne(document);
    }

    // ------------------------------------------------------------------ drop and indexes

    /**
     * Drops the collection's table and its catalog entries.
     */
    public void drop(String schema) throws OracleException {
        try (Statement stmt = db.getConnection().createStatement()) {
            stmt.execute("DROP TABLE " + table());
            db.uncatalog(desc);
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    /**
     * The index specifications of the collection, in the order they were created.
     */
    public List<OracleDocument> listIndexes(String schema) throws OracleException {
        List<OracleDocument> list = new ArrayList<>();
        try (PreparedStatement stmt = db.getConnection().prepareStatement("SELECT SPEC FROM "
            + OracleDatabaseImpl.table(desc.getDbSchema(), OracleDatabaseImpl.INDEXES) + " WHERE URI_NAME = ?")) {
            stmt.setString(1, desc.getName());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(OracleDocumentImpl.fromText(null, rs.getString(1)));
                }
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return list;
    }

    /**
     * Drops an index by name; a missing one fails with the database's "index does not exist"
     * error when errorIfMissing is set.
     */
    public void dropIndexWithError(String name, boolean force, boolean errorIfMissing, String schema)
        throws OracleException {
        try (PreparedStatement stmt = db.getConnection().prepareStatement("DELETE FROM "
            + OracleDatabaseImpl.table(desc.getDbSchema(), OracleDatabaseImpl.INDEXES)
            + " WHERE URI_NAME = ? AND INDEX_NAME = ?")) {
            stmt.setString(1, desc.getName());
            stmt.setString(2, name);
            if (stmt.executeUpdate() == 0 && errorIfMissing) {
                throw new OracleException(new SQLException("specified index does not exist", "42000", INDEX_NOT_FOUND));
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    /**
     * Records an index specification ({"name", "fields": [...], "unique"}). The table gets no
     * index of the database: filters are evaluated on the documents read.
     */
    void createIndex(OracleDocument spec) throws OracleException {
        String text = spec.getContentAsString();
        OracleJsonObject json = JsonTree.parseText(new StringReader(text)).asJsonObject();
        String name = json.getString("name", null);
        if (name == null) {
            throw new OracleException("an index specification needs a name");
        }
        try (PreparedStatement stmt = db.getConnection().prepareStatement("INSERT INTO "
            + OracleDatabaseImpl.table(desc.getDbSchema(), OracleDatabaseImpl.INDEXES)
            + " (URI_NAME, INDEX_NAME, SPEC) VALUES (?, ?, ?)")) {
            stmt.setString(1, desc.getName());
            stmt.setString(2, name);
            stmt.setString(3, json.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    @Override
    public OracleCollectionAdmin admin() {
        return new OracleCollectionAdmin() {
            @Override
            public String getName() {
                return desc.getName();
            }

            @Override
            public OracleDocument getMetadata() {
                return OracleDocumentImpl.fromText(null, desc.getDescription());
            }

            @Override
            public String getDBObjectName() {
                return desc.getDbObjectName();
            }

            @Override
            public String getDBObjectSchemaName() {
                return desc.getDbSchema();
            }

            @Override
            public boolean isReadOnly() {
                return desc.isReadOnly() || desc.isView();
            }

            @Override
            public void createIndex(OracleDocument indexSpec) throws OracleException {
                OracleCollectionImpl.this.createIndex(indexSpec);
            }
        };
    }
}
