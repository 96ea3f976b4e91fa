/*
 * Stand-in for the SQL command-line tool's commands runner: runs a script text in a
 * ScriptRunnerContext on a connection, command by command (newscriptrunner.ScriptParser, or
 * MySQLScriptParser on a MySQL connection, then ScriptRunner), and gives back what the commands
 * printed. A failure to read the script is thrown as UncheckedIOException.
 */
package oracle.dbtools.runner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.IScriptParser;
import oracle.dbtools.raptor.newscriptrunner.MySQLScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class SqlClCommandsRunner {
    private final ScriptRunnerContext context;
    private final Connection connection;

    private SqlClCommandsRunner(Builder builder) {
        this.context = builder.context == null ? new ScriptRunnerContext() : builder.context;
        this.connection = builder.connection == null ? this.context.getCurrentConnection() : builder.connection;
        this.context.setCurrentConnection(this.connection);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Runs the commands of the script; returns their output. */
    public String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptRunner runner = new ScriptRunner(connection, out, context);
        IScriptParser parser = mysql() ? new MySQLScriptParser(new StringReader(script))
                : new ScriptParser(new StringReader(script));
        try {
            ISQLCommand command;
            while (!context.getExited() && (command = parser.next()) != null) {
                runner.run(command);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(out.toByteArray(), ScriptRunnerContext.getOutputEncoding());
    }

    private boolean mysql() {
        try {
            return connection != null
                    && connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("mysql");
        } catch (SQLException e) {
            return false;
        }
    }

    public static final class Builder {
        private ScriptRunnerContext context;
        private Connection connection;

        private Builder() {
        }

        public Builder context(ScriptRunnerContext context) {
            this.context = context;
            return this;
        }

        public Builder connection(Connection connection) {
            this.connection = connection;
            return this;
        }

        public SqlClCommandsRunner build() {
            return new SqlClCommandsRunner(this);
        }
    }
}
