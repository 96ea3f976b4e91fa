package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * Tests' configuration folder, laid out as the launcher reads it: global settings and the default
 * pool over an in-memory database of the stand-in driver, which takes every request below the
 * context path that no other pool takes; and REST enabled schemas in that database.
 */
public final class ConfigurationFolder {
    private ConfigurationFolder() {
    }

    /**
     * Writes {@code global/settings.xml} and {@code databases/default/pool.xml} into a folder
     * @param folder the folder
     * @param service the database service of the default pool
     * @param settings the global settings, as name and value pairs
     * @return the folder
     * @throws IOException if a file cannot be written
     */
    public static Path write(final Path folder, final String service, final String... settings) throws IOException {
        // This runs before anything connects, so the pool below opens the in-memory database.
        memory();
        properties(folder.resolve("global/settings.xml"), settings);
        // The pool signs in as ORDS_PUBLIC_USER with "secret", the same pair restEnable connects
        // with. Changing one means changing the other.
        properties(folder.resolve("databases/default/pool.xml"), "db.hostname", "localhost", "db.port", "1521", "db.servicename",
                service, "db.username", "ORDS_PUBLIC_USER", "db.password", "secret");
        return folder;
    }

    /**
     * REST enables a schema in the database of the default pool: the schema, and its alias and keys (which seal its
     * cookies and tokens) in {@code ords_metadata.pool_config}
     * @param service the database service of the default pool
     * @param schema the schema
     * @param alias the alias, the first segment of its URLs below the pool's
     * @throws SQLException if the database refuses the schema
     */
    public static void restEnable(final String service, final String schema, final String alias) throws SQLException {
        memory();
        final OracleDataSource db = new OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/" + service);
        try (Connection conn = db.getConnection("ORDS_PUBLIC_USER", "secret"); Statement stmt = conn.createStatement();
                PreparedStatement insert = conn.prepareStatement("insert into ords_metadata.pool_config"
                        + " (workspace_identifier, schema_type, pattern, enc_key, mac_key) values (?, 'ORDS', ?, ?, ?)")) {
            // Creating the schema and merging the version row don't fail when a test REST enables
            // again. The insert below, however, adds a row on every call.
            stmt.execute("create schema if not exists " + schema);
            // The merge is keyed on version, so repeat calls keep a single version row.
            stmt.execute("merge into ords_metadata.ords_version (version) key (version) values ('1.0.0')");
            insert.setString(1, schema);
            insert.setString(2, alias);
            // Every REST enabled schema gets these same fixed keys.
            insert.setBytes(3, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
            insert.setBytes(4, "mac key".getBytes(StandardCharsets.US_ASCII));
            insert.executeUpdate();
        }
    }

    /**
     * A builder of the application over a configuration folder, as the launcher builds it
     * @param folder the folder
     * @return the builder
     */
    public static ApplicationContext.Builder builder(final Path folder) {
        return WebApplicationEntryPoint.builder(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), folder));
    }

    /**
     * Only the first call sets the folder. A value set earlier, by a test or on the command line,
     * is kept.
     */
    private static void memory() {
        if (System.getProperty(OracleDataSource.H2_FOLDER_PROPERTY) == null) {
            System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        }
    }

    /**
     * Entries are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException at the
     * last name.
     */
    private static void properties(final Path file, final String... entries) throws IOException {
        final Properties properties = new Properties();
        for (int i = 0; i < entries.length; i += 2) {
            properties.setProperty(entries[i], entries[i + 1]);
        }
        // Parent folders such as databases/default are created first, so nested paths can be
        // written.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            // The Java properties XML format is what the launcher reads from settings.xml and
            // pool.xml.
            properties.storeToXML(out, null);
        }
    }
}
