/*
 * Runs the install command against an in-memory H2 pool, checks the pool file and the created
 * table, confirms that an install missing its options throws, then runs uninstall with its answers
 * fed through System.in and checks that the switch is off and the table is gone. The command
 * helper builds each command-line instance over a new system state whose input is the given text
 * and whose two outputs are discarded. The table helper asks the database metadata whether a named
 * table exists. Install must run before uninstall because both share one named database and one
 * configuration folder.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "fusabase install" and "fusabase uninstall" on a configuration whose pool points at an H2
 * database: the tables of the install script come and go, and the pool settings are written.
 */
class BAASCommandLineTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after each connection closes, so
     * the tables the install creates are still there when table() opens its own connection;
     * MODE=Oracle makes H2 accept Oracle-style SQL.
     */
    private static final String DB = "jdbc:h2:mem:fusabase_cli;MODE=Oracle;DB_CLOSE_DELAY=-1";

    /**
     * The stdin text is what the install below reads its password from through --password-stdin;
     * both output streams write to byte buffers that are never read, so console output is dropped.
     */
    private static BAASCommandLine command(Path config, String stdin) {
        SystemState system = new SystemState(FileSystems.getDefault(),
                new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(new ByteArrayOutputStream()), new PrintStream(new ByteArrayOutputStream()));
        return new BAASCommandLine(FallbackLog.log(), system, ConfigurationContext.folder(FallbackLog.log(), config),
                new CommandLineLog(system), DependencyInjectionModule.types(BAASSettings.class));
    }

    /**
     * The exact name is the table pattern with no catalog or schema filter, so a table of that
     * name in any schema counts; admin/pw is the pair the install was given.
     */
    private static boolean table(String name) throws Exception {
        try (Connection conn = DriverManager.getConnection(DB, "admin", "pw");
             ResultSet rs = conn.getMetaData().getTables(null, null, name, null)) {
            return rs.next();
        }
    }

    @Test
    void installsAndUninstalls(@TempDir Path config) throws Exception {
        // The pool named default lives in databases/default, and its pool.xml gets the custom URL
        // so every command reaches the H2 database.
        Path pool = Files.createDirectories(config.resolve("databases/default"));
        try (InputStream in = ConfigurationMap.builder().add("db.connectionType", "customurl").add("db.customURL", DB)
                .build().asInputStream()) {
            Files.copy(in, pool.resolve("pool.xml"));
        }

        // Exit code 0 means success, after which pool.xml must hold feature.fusabase true and some
        // encryption key.
        assertEquals(0, command(config, "pw\n").execute(
                List.of("install", "--admin-user", "admin", "--password-stdin", "--feature-fusabase", "true")));
        ConfigurationMap settings = ConfigurationMap.read(pool.resolve("pool.xml"));
        assertEquals("true", settings.get("feature.fusabase"));
        assertNotNull(settings.get("fusabase.secret.encKey"));
        assertEquals(true, table("BAAS_APPLICATION_METADATA"));

        // the non-interactive install needs the administrator, the password and the feature switch
        assertThrows(InstallerException.class,
                () -> command(config, "").execute(List.of("install", "--admin-user", "admin")));

        // uninstall gets no options and reads its three answers through System.in rather than the
        // SystemState input, so System.in is swapped and restored in finally to keep later tests
        // on the real stream.
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("admin\npw\n1\n".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(0, command(config, "").execute(List.of("uninstall")));
        } finally {
            System.setIn(stdin);
        }
        // Uninstall leaves the switch in pool.xml set to false rather than removing it.
        assertEquals("false", ConfigurationMap.read(pool.resolve("pool.xml")).get("feature.fusabase"));
        assertFalse(table("BAAS_APPLICATION_METADATA"));
    }
}
