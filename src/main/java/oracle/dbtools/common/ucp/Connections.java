package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.dbtools.common.pools.ConnectionType;

/**
 * The labels that select a pooled session for a container and schema, and how a borrowed session
 * is given what its label asks for.
 */
public final class Connections {
    /**
     * Keys of a session label; a key is left out when the pool's own container or user is wanted.
     */
    static final String CONTAINER = "ords.container";
    static final String SCHEMA = "ords.schema";

    private static final Connections INSTANCE = new Connections();

    private Connections() {
    }

    public static Connections getInstance() {
        return INSTANCE;
    }

    /**
     * The label of a session for a container and schema
     * @param container the container, null for the pool's own
     * @param schema the schema, null for the pool's own user
     * @return the label
     */
    public Properties label(final String container, final String schema) {
        final Properties label = new Properties();
        // Properties cannot hold a null value, so absent names are left out rather than set.
        if (container != null) {
            label.setProperty(CONTAINER, container);
        }
        if (schema != null) {
            label.setProperty(SCHEMA, schema);
        }
        return label;
    }

    /**
     * Give a borrowed session what its label asks for: its container and its current schema (or the
     * pool user's own when the label names none)
     * @param conn the session
     * @param label the label, may be null
     * @param defaultSchema the pool user's own schema
     * @throws ConnectionLabelingException if the session cannot be changed
     */
    public void configure(final Connection conn, final Properties label, final String defaultSchema) {
        final Properties requested = label == null ? new Properties() : label;
        try {
            final String container = requested.getProperty(CONTAINER);
            // Only an Oracle session changes container; the name is put into the SQL text because
            // an identifier in ALTER SESSION cannot be a bind value.
            if (container != null && ConnectionType.ORACLE.matches(conn)) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("ALTER SESSION SET CONTAINER = " + enquote(stmt, container));
                }
            }
            // With no schema in the label, the pool user's own schema is set back, so a schema
            // chosen by an earlier borrower does not carry over.
            final String schema = requested.getProperty(SCHEMA, defaultSchema);
            // The session is left alone when it is already on that schema.
            if (schema != null && !schema.equals(conn.getSchema())) {
                conn.setSchema(schema);
            }
        } catch (SQLException e) {
            // Any failure becomes unchecked, with the requested label in the message.
            throw new ConnectionLabelingException("The session could not be set up for: " + requested, e);
        }
    }

    /**
     * Close a session, returning it to its pool; a failure to close is ignored
     * @param conn the session, may be null
     */
    public void close(final Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            // the session is unusable either way, the pool discards it
        }
    }

    /**
     * alwaysQuote false leaves a simple name such as PDB1 as it is, so it matches regardless of
     * case, and quotes any other name.
     */
    private static String enquote(final Statement stmt, final String identifier) throws SQLException {
        return stmt.enquoteIdentifier(identifier, false);
    }
}
