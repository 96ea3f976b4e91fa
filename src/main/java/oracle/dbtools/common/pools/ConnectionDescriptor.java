package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * What the connections of a pool are connected to: the kind of database, the user, whether it is
 * the root of a container database, and whether the server's metadata is installed in it.
 */
public final class ConnectionDescriptor {
    /**
     * CDB$ROOT as the container name means the session is in the root of a container database.
     */
    private static final String CON_NAME_QUERY = "SELECT SYS_CONTEXT('USERENV','CON_NAME') FROM dual";
    private static final String CDB_ROOT = "CDB$ROOT";
    /**
     * Only whether a value comes back matters. A failed query or a null version counts as metadata
     * not installed.
     */
    private static final String METADATA_QUERY = "select version from ords_metadata.ords_version";

    /**
     * Shared because it holds no user; every other descriptor is built per connection.
     */
    private static final ConnectionDescriptor NON_ORACLE = new ConnectionDescriptor(ConnectionType.OTHER, null, false, false);

    private final ConnectionType type;
    private final String schema;
    private final boolean cdb;
    private final boolean metadata;

    private ConnectionDescriptor(final ConnectionType type, final String schema, final boolean cdb, final boolean metadata) {
        this.type = type;
        this.schema = schema;
        this.cdb = cdb;
        this.metadata = metadata;
    }

    /**
     * Describe what a connection is connected to
     * @param conn the connection
     * @param conf the pool's configuration
     * @return the descriptor
     * @throws SQLException if the connection cannot describe itself
     */
    public static ConnectionDescriptor descriptor(final Connection conn, final SecureConfiguration conf) throws SQLException {
        final ConnectionType type = ConnectionType.type(conn);
        final String user = conn.getMetaData().getUserName();
        // Only Oracle connections run the two queries. Other connections are never a container
        // root and never have the metadata.
        if (type != ConnectionType.ORACLE) {
            return new ConnectionDescriptor(type, user, false, false);
        }
        // Both queries turn failures into null, so a descriptor is built even when the user cannot
        // run them.
        return new ConnectionDescriptor(type, user, CDB_ROOT.equals(queryText(conn, CON_NAME_QUERY)),
                queryText(conn, METADATA_QUERY) != null);
    }

    /**
     * The descriptor of a connection to a database that is not Oracle, of which nothing more is known
     * @return the descriptor
     */
    public static ConnectionDescriptor nonOracle() {
        return NON_ORACLE;
    }

    /**
     * This descriptor for the schema of an identifier
     * @param id the identifier
     * @return the descriptor, this one when the identifier names no schema
     */
    public ConnectionDescriptor schema(final DataSourceIdentifier id) {
        // Only the schema changes; the container and metadata flags stay those of the pool's own
        // connection.
        if (id == null || id.schema() == null) {
            return this;
        }
        return new ConnectionDescriptor(type, id.schema(), cdb, metadata);
    }

    /**
     * The user the connections are made as
     * @return the user name
     */
    public String getSchema() {
        return schema;
    }

    public boolean isNonOracle() {
        return type != ConnectionType.ORACLE;
    }

    /**
     * Whether the connections are to the root of a container database
     * @return true for a container database root
     * @throws SQLException if it cannot be told
     */
    public boolean isCDB() throws SQLException {
        // This answers from the value captured when the descriptor was built; nothing here throws.
        return cdb;
    }

    /**
     * Whether a connection can switch to a pluggable database of the container
     * @return true for a container database root
     */
    public boolean supportsContainerSwitch() {
        // Same flag as isCDB: only a connection to the root counts as able to switch.
        return cdb;
    }

    /**
     * Whether schemas can be looked up by alias in the server's metadata
     * @return true when the metadata is installed
     */
    public boolean supportsSchemaResolution() {
        return metadata;
    }

    /**
     * Whether settings can be overridden per schema through the server's metadata
     * @return true when the metadata is installed
     */
    public boolean supportsConfigurationOverride() {
        return metadata;
    }

    @Override
    public String toString() {
        return "ConnectionDescriptor [type=" + type + ", schema=" + schema + ", cdb=" + cdb + ", metadata=" + metadata + "]";
    }

    /**
     * The first column of the first row of a query, null when the query fails or gives no row
     */
    private static String queryText(final Connection conn, final String query) {
        // The statement and the result set are closed on every path.
        try (PreparedStatement stmt = conn.prepareStatement(query); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            // Any failure, such as a missing table or a missing privilege, is read as no value.
            return null;
        }
    }
}
