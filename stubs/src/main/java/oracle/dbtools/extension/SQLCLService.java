/*
 * Stand-in for the SQL command-line tool's extension API: a command an extension adds to the tool,
 * found through ServiceLoader (META-INF/services/oracle.dbtools.extension.SQLCLService). The tool
 * hands it each command line that starts with its name, with the session's connection and context.
 */
package oracle.dbtools.extension;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public interface SQLCLService {
    /** The word a command line starts with to reach this command */
    String getName();

    /**
     * Run a command line
     * @return true when the command handled the line
     */
    boolean handle(Connection connection, ScriptRunnerContext context, String commandLine);
}
