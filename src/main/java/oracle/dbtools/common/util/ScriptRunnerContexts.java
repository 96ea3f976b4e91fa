package oracle.dbtools.common.util;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * Script runner contexts for scripts that clients send: such scripts run restricted, so the
 * commands that reach the server's host (files, processes, connections) are refused.
 */
public final class ScriptRunnerContexts {

    /** The context property the script runner sets when it refused a command */
    private static final String RESTRICTED = "script.runner.restricted";

    /** The context property holding the message of the refused command */
    private static final String RESTRICTED_MESSAGE = "script.runner.restricted.message";

    private ScriptRunnerContexts() {
    }

    /**
     * @param connection the connection the script runs on
     * @return a context that refuses restricted commands, ending the script
     */
    public static ScriptRunnerContext runtimeRestricted(final Connection connection) {
        final ScriptRunnerContext context = new ScriptRunnerContext();
        context.setCurrentConnection(connection);
        // Every context made here refuses restricted commands at the R4_ABORT_SCRIPT level.
        context.setRestrictedLevel(Restricted.Level.R4_ABORT_SCRIPT);
        return context;
    }

    /**
     * @param command a parsed command
     * @return true when the parser could not make the command executable, which older releases
     *         reported as an unknown command
     */
    public static boolean isLegacyUnknownCommand(final ISQLCommand command) {
        // Kept separate so callers can treat such commands as older releases did.
        return !command.getExecutable();
    }

    /**
     * @param command a parsed command for an Oracle database
     * @return true unless the command is restricted
     */
    public static boolean allowedCommand(final ISQLCommand command) {
        // A command with no restricted level counts as allowed.
        return command.getRestrictedLevel() == null || command.getRestrictedLevel() == Restricted.Level.NONE;
    }

    /**
     * @param command a parsed command for a MySQL database
     * @return true when the command is a SQL statement that is not restricted (MySQL has no PL/SQL
     *         blocks or script commands)
     */
    public static boolean allowedMySQLCommand(final ISQLCommand command) {
        // Besides being unrestricted, only plain SQL statements pass; every other statement type
        // is refused.
        return allowedCommand(command) && command.getStmtType() == SQLCommand.StmtType.G_C_SQL;
    }

    /**
     * @param context a context a script ran in
     * @return true when the script runner refused a command
     */
    public static boolean restrictedCommandEncountered(final ScriptRunnerContext context) {
        // An absent or non-boolean property counts as not refused.
        return Boolean.TRUE.equals(context.getProperty(RESTRICTED));
    }

    /**
     * @param context a context a script ran in, or null
     * @return the message of the refused command, or a general one
     */
    public static String restrictedMessage(final ScriptRunnerContext context) {
        return restrictedMessage(context, null);
    }

    /**
     * @param context a context a script ran in, or null
     * @param command the refused command, or null
     * @return the message the script runner gave, else one naming the command, else a general one
     */
    public static String restrictedMessage(final ScriptRunnerContext context, final ISQLCommand command) {
        final Object message = context == null ? null : context.getProperty(RESTRICTED_MESSAGE);
        if (message != null) {
            return message.toString();
        }
        // Checked so an empty or blank command falls through to the general message.
        if (command != null && command.getSql() != null && !command.getSql().trim().isEmpty()) {
            // Names only the first word of the command, e.g. "host ls -l" gives "Command host is
            // not allowed in this environment."
            return "Command " + command.getSql().trim().split("\\s+")[0] + " is not allowed in this environment.";
        }
        return "The command is not allowed in this environment.";
    }
}
