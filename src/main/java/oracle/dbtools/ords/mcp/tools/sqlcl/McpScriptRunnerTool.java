/*
 * Base for tools that run SQL through the SQLcl script runner on a pooled connection.
 * withScriptRunnerConnection wraps each connected context in a ScriptRunnerConnectedContext that
 * carries a runtime-restricted ScriptRunnerContext. A subclass typically sets up that context with
 * configureSqlclContext, can pre-parse the text with restrictedCommandMessage, sqlStatements or
 * rejectUnsupportedMcpLogModification, then runs it with executeSqlcl or runSqlcl and may record
 * the call with persistToolAudit. Outcomes come back from SQLcl as properties on the context,
 * which runSqlcl reads after the run and turns into an SqlclExecutionResult.
 */
package oracle.dbtools.ords.mcp.tools.sqlcl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.common.util.ScriptRunnerContexts;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.AuditState;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.audit.McpRequestAuditAttributes;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.IScriptParser;
import oracle.dbtools.raptor.newscriptrunner.MySQLScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Shared logic for tools that use the SQLcl script runner.
 * Provides context configuration, optional user-prompt recording, SQLcl execution, and DBTOOLS$MCP_LOG safeguards.
 */
public abstract class McpScriptRunnerTool extends McpConnectedTool {

	/**
	 * Both caps are passed to static ResultSetFormatter setters, so they are not tied to one
	 * context.
	 */
	private static final int MAX_RESULT_SET_LINES = 10000;
	private static final int MAX_RESULT_SET_ROWS = 10000;

	protected McpScriptRunnerTool(Log log, String name, McpPoolCatalog poolCatalog, McpConnectionContextManager connectionContextManager) {
		super(log, name, poolCatalog, connectionContextManager);
	}

		protected final McpToolResult withScriptRunnerConnection(
			McpToolRequestContext requestContext,
			String database,
			String connectionErrorKey,
			ScriptRunnerConnectedAction action) {
			// Each connected context gets its own ScriptRunnerContext, built once in the wrapper's
			// constructor and reused for every call to scriptContext().
			return withConnection(requestContext, database, connectionErrorKey,
				context -> action.execute(new ScriptRunnerConnectedContext(context)));
	}

	/** Creates a ScriptRunnerContext that runs in runtime-restricted mode. */
	static ScriptRunnerContext scriptRunnerContext(Connection connection) {
		return ScriptRunnerContexts.runtimeRestricted(connection);
	}

	/**
	 * Validates every parsed command for MCP runtime execution.
	 *
	 * @return a client-facing restriction message, or {@code null} when all commands are allowed
	 */
	protected static String restrictedCommandMessage(Connection connection, String sql) throws IOException, SQLException {
		// The dialect decides both the parser and the allow-list, so MySQL and Oracle text are
		// checked by different rules.
		boolean mysql = oracle.dbtools.common.jdbc.JDBCConnections.isMySQL(connection);
		IScriptParser scriptParser = scriptParser(sql, mysql);
		ISQLCommand sqlcmd = null;
		// Stops at the first command that is not allowed, so later commands are never checked once
		// one fails.
		while ((sqlcmd = scriptParser.next()) != null) {
			boolean allowed = mysql
				? oracle.dbtools.common.util.ScriptRunnerContexts.allowedMySQLCommand(sqlcmd)
				: oracle.dbtools.common.util.ScriptRunnerContexts.allowedCommand(sqlcmd);
			if (!allowed) {
				return oracle.dbtools.common.util.ScriptRunnerContexts.restrictedMessage(null);
			}
		}
		return null;
	}

	/** Configures the script runner context for MCP (output encoding, substitution, output format, limits, CURRENT_USER bind). */
	protected static ScriptRunnerContext configureSqlclContext(
			ScriptRunnerContext scriptRunnerContext,
			McpToolRequestContext requestContext) {
		// Output encoding is set through a static method, not on this context instance.
		ScriptRunnerContext.setOutputEncoding("UTF-8");
		scriptRunnerContext.setSubstitutionOn(true);
		scriptRunnerContext.putProperty("classicmode", Boolean.FALSE);
		scriptRunnerContext.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
		ResultSetFormatter.setMaxLines(MAX_RESULT_SET_LINES);
		ResultSetFormatter.setMaxRows(MAX_RESULT_SET_ROWS);
		// Runs last so the bind goes into the context's variable map after the other settings;
		// when no user can be found, no CURRENT_USER bind is added.
		bindCurrentUser(scriptRunnerContext, requestContext);
		return scriptRunnerContext;
	}

	/** Runs the SQL through SQLcl and maps the outcome to a tool result. */
	protected final McpToolResult executeSqlcl(ScriptRunnerContext scriptRunnerContext, String sql) {
		SqlclExecutionResult result = runSqlcl(scriptRunnerContext, sql);
		// Restriction is checked before the error flag, because a restricted result is built with
		// error set to false and would otherwise fall through to success.
		if (result.restricted()) {
			logToolInfoMessage(result.restrictedMessage());
			return McpToolResult.errorText(result.restrictedMessage());
		}
		if (result.error()) {
			logToolInfoMessage(McpMessages.from("TOOL_EXECUTION_FAILED").toString());
			return McpToolResult.errorText(result.output());
		}
		// Blank or null output still counts as success and is replaced by the STATEMENTS_EXECUTED
		// message, so a DDL run with no printed output gets a non-empty reply.
		String output = result.output() == null || result.output().isBlank()
			? McpMessages.from("STATEMENTS_EXECUTED").toString()
			: result.output();
		return McpToolResult.successText(output);
	}

	protected final SqlclExecutionResult runSqlcl(ScriptRunnerContext scriptRunnerContext, String sql) {
		String output = SqlClCommandsRunner.builder()
			.context(scriptRunnerContext)
			.connection(scriptRunnerContext.getCurrentConnection())
			.build()
			.run(sql);
		// SQLcl signals a blocked command only through these context properties, so they are read
		// after run returns rather than from the output text.
		if (Boolean.TRUE.equals(scriptRunnerContext.getProperty("script.runner.restricted"))) {
			return SqlclExecutionResult.restricted(output,
				String.valueOf((Object) scriptRunnerContext.getProperty("script.runner.restricted.message")));
		}
		// The error flag comes from the sqldev.error property; the output is kept either way so it
		// can be shown as the error text.
		return new SqlclExecutionResult(output, Boolean.TRUE.equals(scriptRunnerContext.getProperty("sqldev.error")), null);
	}

	protected static List<SqlStatement> sqlStatements(Connection connection, String sql) throws IOException, SQLException {
		boolean mysql = oracle.dbtools.common.jdbc.JDBCConnections.isMySQL(connection);
		IScriptParser scriptParser = scriptParser(sql, mysql);
		List<SqlStatement> statements = new ArrayList<>();
		ISQLCommand command;
		while ((command = scriptParser.next()) != null) {
			String source = command.getSQLOrigWithOrigTerminator();
			// Only executable commands with non-blank original text are kept, each with its own
			// terminator and readable type.
			if (command.getExecutable() && source != null && !source.isBlank()) {
				statements.add(new SqlStatement(source, command.getReadableType()));
			}
		}
		// When nothing qualifies, for example text that holds only a comment, the whole input
		// comes back as one statement of type other, so callers always get at least one entry.
		return statements.isEmpty()
			? List.of(new SqlStatement(sql, "other"))
			: List.copyOf(statements);
	}

	protected static String redactedAuditMessage(String sql) {
		return SqlRecognizer.reductPwd(sql);
	}

	/**
	 * Rejects statements against {@code DBTOOLS$MCP_LOG} whose parsed root is not a query.
	 * Only {@code SELECT} statements that reference it are allowed. The string check is a
	 * fast path; the parse tree from {@link oracle.dbtools.parser.plsql.ParsedSql} decides.
	 */
	protected static void rejectUnsupportedMcpLogModification(String sql) {
		// Upper-casing first makes the table name match in any case, so delete from
		// dbtools$mcp_log is caught here and sent to the parser.
		if (sql.toUpperCase(Locale.ROOT).contains("DBTOOLS$MCP_LOG")) {
			Parsed parsed = new ParsedSql(sql);
			Object root = parsed.getRoot();
			String rootString = root == null ? null : root.toString().toLowerCase(Locale.ROOT);
			// A null root is rejected as well, so text that does not parse to a tree is not
			// allowed to touch the log table.
			if (rootString == null || !rootString.contains("select")) {
				throw new IllegalArgumentException(McpMessages.format("ONLY_SELECT_ALLOWED", "DBTOOLS$MCP_LOG"));
			}
		}
	}

	protected final void persistToolAudit(
			McpToolRequestContext requestContext,
			ScriptRunnerContext scriptRunnerContext,
			String message,
			String userPrompt) throws SQLException, AuditTableException {
		// Throws NullPointerException with a named message when the request context, its audit
		// state, the tool name, the client model or the message is null; the user prompt may be
		// null.
		final var auditState = requiredAuditState(requestContext);
		writeToolAudit(
			Objects.requireNonNull(scriptRunnerContext, "scriptContext"),
			Objects.requireNonNull(auditState.toolName(), "auditState.toolName()"),
			Objects.requireNonNull(auditState.clientModel(), "auditState.clientModel()"),
			persistedClientName(auditState),
			Objects.requireNonNull(message, "logMessage"),
			userPrompt);
	}

	private static AuditState requiredAuditState(McpToolRequestContext requestContext) {
		Objects.requireNonNull(requestContext, "requestContext");
		return Objects.requireNonNull(requestContext.auditState(), "requestContext.auditState()");
	}

	private static String persistedClientName(AuditState auditState) {
		String clientName = auditState.clientName();
		// A null or blank client name is stored as UNKNOWN-MCP-CLIENT, so the audit row never gets
		// an empty client.
		return clientName == null || clientName.isBlank() ? "UNKNOWN-MCP-CLIENT" : clientName;
	}

	/** Represents the raw result from the SQLcl script-runner path used by MCP script tools. */
	protected static final class SqlclExecutionResult {

		private final String output;
		private final boolean error;
		private final String restrictedMessage;

		private SqlclExecutionResult(String output, boolean error, String restrictedMessage) {
			this.output = output;
			this.error = error;
			this.restrictedMessage = restrictedMessage;
		}

		private static SqlclExecutionResult restricted(String output, String message) {
			return new SqlclExecutionResult(output, false, message);
		}

		public boolean error() {
			return error;
		}

		public String output() {
			return output;
		}

		public boolean restricted() {
			return restrictedMessage != null;
		}

		public String restrictedMessage() {
			return restrictedMessage;
		}
	}

	protected static final class SqlStatement {

		private final String source;
		private final String type;

		private SqlStatement(String source, String type) {
			this.source = Objects.requireNonNull(source, "source");
			// A missing type is stored as other, matching the fallback in sqlStatements.
			this.type = type == null ? "other" : type;
		}

		public String source() {
			return source;
		}

		public String type() {
			return type;
		}
	}

	@FunctionalInterface
	protected interface ScriptRunnerConnectedAction {
		McpToolResult execute(ScriptRunnerConnectedContext context) throws Exception;
	}

	protected static final class ScriptRunnerConnectedContext {

		private final oracle.dbtools.ords.mcp.tools.sqlcl.McpConnectedTool.ConnectedContext connectedContext;
		private final ScriptRunnerContext scriptRunnerContext;

		ScriptRunnerConnectedContext(oracle.dbtools.ords.mcp.tools.sqlcl.McpConnectedTool.ConnectedContext connectedContext) {
			this.connectedContext = Objects.requireNonNull(connectedContext, "connectedContext");
			this.scriptRunnerContext = McpScriptRunnerTool.scriptRunnerContext(connectedContext.connection());
		}

		public String database() {
			return connectedContext.database();
		}

		public Connection connection() {
			return connectedContext.connection();
		}

		public String schema() {
			return connectedContext.schema();
		}

		public ScriptRunnerContext scriptContext() {
			return scriptRunnerContext;
		}
	}

	/** Persists the tool audit entry via {@link McpUtils#mcpDbLogs}. */
	protected void writeToolAudit(ScriptRunnerContext scriptRunnerContext, String toolname, String modelname, String clientname, String message, String userPrompt) throws SQLException, AuditTableException {
		// Subclasses may override this to change where audit entries go; persistToolAudit reaches
		// storage only through this method.
		McpUtils.mcpDbLogs(scriptRunnerContext, toolname, modelname, clientname, McpUtils.McpCapabilities.TOOL, message, userPrompt);
	}

	private static IScriptParser scriptParser(String sql, boolean mysql) throws IOException {
		// The text is encoded to UTF-8 bytes and read back with the same charset, so non-ASCII
		// characters survive the parse.
		InputStream content = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
		if (mysql) {
			return new MySQLScriptParser(new InputStreamReader(content, StandardCharsets.UTF_8));
		}
		return new ScriptParser(new InputStreamReader(content, StandardCharsets.UTF_8));
	}

	private static void bindCurrentUser(ScriptRunnerContext scriptRunnerContext, McpToolRequestContext requestContext) {
		String currentUser = currentUserBindValue(requestContext);
		if (currentUser == null) {
			return;
		}
		// Stored as an IN VARCHAR2 bind named CURRENT_USER, so scripts can refer to it as
		// :CURRENT_USER.
		scriptRunnerContext.getVarMap().put(
			"CURRENT_USER",
			new Bind("CURRENT_USER", "VARCHAR2", null, currentUser, null, Bind.Mode.IN));
	}

	private static String currentUserBindValue(McpToolRequestContext requestContext) {
		if (requestContext == null) {
			return null;
		}
		HttpServletRequest request = requestContext.request();
		// The OAuth subject wins over the servlet principal whenever the request carries one.
		String oauthSub = McpRequestAuditAttributes.stringAttribute(request,
			McpRequestAuditAttributes.OAUTH_SUB);
		if (oauthSub != null) {
			return oauthSub;
		}
		// A principal whose name is null or blank yields null, so no bind is created in that case.
		Principal principal = request == null ? null : request.getUserPrincipal();
		return principal == null || principal.getName() == null || principal.getName().isBlank()
			? null
			: principal.getName();
	}
}
