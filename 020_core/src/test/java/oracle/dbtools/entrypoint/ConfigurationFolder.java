package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * Tests' configuration folder, laid out as the launcher reads it: global settings and the default
 * pool over an in-memory database of the stand-in driver, which takes every request below the
 * context path that no other pool takes.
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
        System.setProperty("stubs.h2.dir", "mem");
        properties(folder.resolve("global/settings.xml"), settings);
        properties(folder.resolve("databases/default/pool.xml"), "db.hostname", "localhost", "db.port", "1521", "db.servicename",
                service, "db.username", "ORDS_PUBLIC_USER", "db.password", "secret");
        return folder;
    }

    /**
     * A builder of the application over a configuration folder, as the launcher builds it
     * @param folder the folder
     * @return the builder
     */
    public static ApplicationContext.Builder builder(final Path folder) {
        return WebApplicationEntryPoint.builder(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), folder));
    }

    private static void properties(final Path file, final String... entries) throws IOException {
        final Properties properties = new Properties();
        for (int i = 0; i < entries.length; i += 2) {
            properties.setProperty(entries[i], entries[i + 1]);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.storeToXML(out, null);
        }
    }
}
