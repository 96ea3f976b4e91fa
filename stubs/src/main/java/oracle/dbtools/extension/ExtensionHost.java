/*
 * Stand-in for the host of the SQL command-line tool's extensions: it connects as
 * <user>/<password>@//<host>:<port>/<service> (through the JDBC stand-in), finds the command named
 * "apex" through ServiceLoader and hands it an export and an import command line, printing what the
 * command writes; then, as the tool's editor support does for an opened folder, it prints the
 * APEXlang state of the application folder (its id and the errors of its .apx files).
 */
package oracle.dbtools.extension;

import java.io.BufferedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ServiceLoader;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationState;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.datasource.impl.OracleDataSource;

public final class ExtensionHost {
    private ExtensionHost() {
    }

    /**
     * @param args &lt;user&gt;/&lt;password&gt;@//&lt;host&gt;:&lt;port&gt;/&lt;service&gt; &lt;application id&gt; &lt;application folder&gt;
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: ExtensionHost <user>/<password>@//<host>:<port>/<service> <application id> <application folder>");
            System.exit(2);
        }
        final Path folder = Path.of(args[2]).toAbsolutePath();
        final String[] login = args[0].split("[/@]", 3);
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@" + login[2]);
        try (Connection connection = ds.getConnection(login[0], login[1])) {
            final ScriptRunnerContext context = new ScriptRunnerContext();
            context.setCurrentConnection(connection);
            context.setOutputStreamWrapper(new BufferedOutputStream(System.out));
            for (SQLCLService command : ServiceLoader.load(SQLCLService.class)) {
                if ("apex".equals(command.getName())) {
                    for (String line : new String[] { "apex export -applicationid " + args[1], "apex import -dir " + folder }) {
                        System.out.println("SQL> " + line);
                        command.handle(connection, context, line);
                    }
                }
            }
        }
        if (!Files.isDirectory(folder)) {
            System.out.println(folder + " is not a folder");
            return;
        }
        final APEXLangApplicationState state = new APEXLangApplicationState(folder);
        final APEXLangCompilationResult result = state.compileApplication(null);
        System.out.println("APEXlang application " + state.getApplicationId() + " in " + folder + ": "
                + result.getComponents().size() + " components, " + result.getErrors().length + " errors");
        for (APEXLangSyntaxError error : result.getErrors()) {
            System.out.println(error);
        }
    }
}
