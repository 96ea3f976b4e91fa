package oracle.dbtools.extension.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.apex.command.ApexCommand;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationState;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangMessage;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The APEX extension of the SQL command-line tool: its {@code apex} command (found as the tool finds
 * it), and the APEXlang application state an editor keeps, over a folder of sources and the
 * stand-in database (which has no APEX API: an export or import reaches it and stops there).
 */
class ApexExtensionTest {
    private static Connection conn;

    @BeforeAll
    static void connect() throws Exception {
        // This is set unconditionally, and before the first connection, so the connection opens
        // the in-memory database.
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        // No other test in these files uses this service name.
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p004extension");
        conn = ds.getConnection("P004", "p004");
        try (Statement stmt = conn.createStatement()) {
            // Only these two views are created, and they stay empty, so no application id is
            // found. This is why export reports application 100 as not installed.
            stmt.execute("create table apex_workspaces (workspace varchar2(255), workspace_id number)");
            stmt.execute("create table apex_applications (application_id number, application_name varchar2(255),"
                    + " workspace varchar2(255), alias varchar2(255))");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    private static String run(final String commandLine) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ScriptRunnerContext context = new ScriptRunnerContext();
        context.setOutputStreamWrapper(new BufferedOutputStream(out));
        SQLCLService command = null;
        // Services are loaded the way the tool loads them. If several are named apex, the last one
        // found is kept.
        for (final SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            command = "apex".equals(service.getName()) ? service : command;
        }
        assertTrue(command instanceof ApexCommand);
        // handle returns true when the command takes the line, even when what it prints is an
        // error.
        assertTrue(command.handle(conn, context, commandLine));
        // The output must be decoded with the tool's own encoding, not the platform default.
        return out.toString(ScriptRunnerContext.getOutputEncoding());
    }

    @Test
    void exportNeedsAnInstalledApplication(@TempDir final Path dir) {
        assertTrue(run("apex export -applicationid 100 -dir " + dir).contains("Application 100 is not installed"));
        // Without arguments, the command prints its usage instead of failing.
        assertTrue(run("apex export").startsWith("apex export -applicationid <id>"));
    }

    @Test
    void importReachesTheDatabase(@TempDir final Path dir) throws Exception {
        Files.createDirectories(dir.resolve("deployments"));
        // The application id is read from deployments/default.json, which the import step
        // requires.
        Files.writeString(dir.resolve("deployments/default.json"), "{\"app\": {\"id\": 100}}");
        final String output = run("apex import -dir " + dir);
        // The import gets as far as the database and fails there, so the output starts with "Error
        // ".
        assertTrue(output.startsWith("Error "), output);
        // A missing folder is reported by the exception's name in the output, not thrown.
        assertTrue(run("apex import -dir " + dir.resolve("missing")).contains("NoSuchFileException"));
        final APEXLangApplicationState state = new APEXLangApplicationState(dir);
        // A missing deployment file yields a single Error message rather than an exception.
        final List<APEXLangMessage> messages = state.importApplication(conn, dir.resolve("deployments/missing.json"), false, 0,
                null, true, null, null, null);
        assertEquals(1, messages.size());
        assertEquals(APEXLangMessage.Status.Error, messages.get(0).getStatus());
        assertTrue(messages.get(0).getMessage().contains("The file does not exist"), messages.get(0).getMessage());
    }

    @Test
    void applicationFolderIsCompiledForAnEditor(@TempDir final Path dir) throws Exception {
        Files.createDirectories(dir.resolve("deployments"));
        Files.writeString(dir.resolve("deployments/default.json"), "{\"app\": {\"id\": 120}}");
        // pages.apx refers to @emp, which only data.apx defines, so references must resolve across
        // files.
        Files.writeString(dir.resolve("pages.apx"), "page home {\n  title: \"Home\"\n  region list {\n    source: @emp\n  }\n}\n");
        Files.writeString(dir.resolve("data.apx"), "table emp {\n  name: EMP\n}\n");
        final APEXLangApplicationState state = new APEXLangApplicationState(dir);
        assertEquals(new BigDecimal(120), state.getApplicationId());

        final APEXLangCompilationResult result = state.compileApplication(null);
        assertEquals(0, result.getErrors().length);
        final Component region = result.getComponents().stream().filter(c -> c.getName().equals("list")).findFirst().get();
        final ComponentParameter source = region.getParameters().get("source");
        final Location location = state.getReferenceLocation("source", source);
        // The location is a file URI string, not a plain path.
        assertEquals(dir.resolve("data.apx").toUri().toString(), location.getFilePath());
        assertTrue(state.getAvailableReferences("source", source).contains("@emp"));

        final URI broken = dir.resolve("broken.apx").toUri();
        final APEXLangCompilationResult standalone = state.compile(broken, "page p {\n  title: x\n", null);
        assertEquals(1, standalone.getErrors().length);
        assertEquals(1, standalone.getErrors()[0].getLine());
        // Offset 19 is the end of the text: 8 characters for "page p {", 1 for the newline, and 10
        // for "  link: @e". The suggestions complete "@e".
        assertEquals("@emp", state.getSuggestions(broken, "page p {\n  link: @e", 19).get(0).getText());

        // closing the document of a deleted file rebuilds the application state
        state.didOpenDocument(dir.resolve("pages.apx").toString());
        // The file is deleted before its document is closed, so the rebuild no longer finds @emp.
        Files.delete(dir.resolve("data.apx"));
        state.didCloseDocument(dir.resolve("data.apx").toString());
        assertFalse(state.getAvailableReferences("source", source).contains("@emp"));
        assertNotNull(state.getMetaMetaData().getBuildID());
    }
}
