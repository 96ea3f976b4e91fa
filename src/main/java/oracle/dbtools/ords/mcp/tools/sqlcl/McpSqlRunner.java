/*
 * Runs SQL text through SQLcl on a connection the caller already holds and reports a success flag
 * with text output. execute first checks every parsed command with
 * McpScriptRunnerTool.restrictedCommandMessage and runs nothing if any is blocked, then runs the
 * SQL in a runtime-restricted context that returns CSV. Failures from validation come back as
 * IOException.
 */
package oracle.dbtools.ords.mcp.tools.sqlcl;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.common.util.ScriptRunnerContexts;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Runs MCP SQL against an already-open database connection.
 */
@Provides
public class McpSqlRunner {

	private static final int MAX_RESULT_SET_LINES = 10000;
	private static final int MAX_RESULT_SET_ROWS = 10000;
	private static final String STATEMENTS_EXECUTED_MESSAGE = McpMessages.from("STATEMENTS_EXECUTED").toString();

	@Inject
	public McpSqlRunner(Log log) {
		// The log is only checked for null and is not kept.
		Objects.requireNonNull(log, "log");
	}

	public Result execute(Connection connection, String sql) throws IOException {
		ScriptRunnerContext context = context(connection);
		String restriction;
		try {
			restriction = McpScriptRunnerTool.restrictedCommandMessage(connection, sql);
		} catch (SQLException e) {
			// SQL failures during validation are rethrown as IOException, so callers handle a
			// single checked type.
			throw new IOException(McpMessages.from("UNABLE_TO_VALIDATE_MCP_SQL_COMMAND").toString(), e);
		}
		if (restriction != null) {
			return new Result(false, restriction);
		}
		SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder()
			.context(context)
			.connection(connection)
			.build();
		try {
			String output = sqlcl.run(sql);
			// The restricted flag is read before the error flag, so a block found by SQLcl at run
			// time is reported with its restriction message instead of the output.
			if (Boolean.TRUE.equals(context.getProperty("script.runner.restricted"))) {
				return new Result(false, String.valueOf((Object) context.getProperty("script.runner.restricted.message")));
			}
			if (Boolean.TRUE.equals(context.getProperty("sqldev.error"))) {
				return new Result(false, output);
			}
			return new Result(true, output != null && !output.isBlank()
				? output
				: STATEMENTS_EXECUTED_MESSAGE);
		} catch (UncheckedIOException e) {
			// Unwraps the IOException that SQLcl wraps, so callers see the same checked exception
			// as validation failures.
			throw e.getCause();
		}
	}

	private ScriptRunnerContext context(Connection connection) {
		ScriptRunnerContext context = ScriptRunnerContexts.runtimeRestricted(connection);
		ScriptRunnerContext.setOutputEncoding("UTF-8");
		context.setSubstitutionOn(true);
		context.putProperty("classicmode", Boolean.FALSE);
		// Unlike configureSqlclContext, this context always returns CSV and adds no CURRENT_USER
		// bind.
		context.putProperty("sqlformat", "csv");
		ResultSetFormatter.setMaxLines(MAX_RESULT_SET_LINES);
		ResultSetFormatter.setMaxRows(MAX_RESULT_SET_ROWS);
		return context;
	}

	public static final class Result {
		private final boolean success;
		private final String output;

		Result(boolean success, String output) {
			this.success = success;
			this.output = output;
		}

		public boolean success() {
			return success;
		}

		public String output() {
			return output;
		}
	}
}
