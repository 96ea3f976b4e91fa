/*
 * Handles GET requests matching r/:path* by running a database call with the matched path bound as
 * url, then letting an OracleWebAgent render what that call produced. The connection and statement
 * are fixed at construction: the named apex connection with the schema statement when it is
 * injected, otherwise the plsql connection with the no-schema statement. Each request first passes
 * the bot policy check, which always uses the plsql connection, and the working connection is
 * cleaned up after every request.
 */
package oracle.dbtools.apex.support.resources;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.ApexBotPolicy;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.EnvironmentDescriptor;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.ucp.ConnectionCleanup;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides
@Dispatches(@PathTemplate("r/:path*"))
public class ApexStaticResourcesServlet extends HttpServlet {

	private final Connection conn;
	private final ConnectionCleanup cleanup;
	private final Statement handlerStatement;
	private final JDBCStatements jdbc;
	private final OracleWebAgent owa;
	private final ApexBotPolicy apexBotPolicy;
	private final Connection policyConnection;
	private final PathTemplates pathTemplates;
	private final URLMappingTargetIdentifier targetIdentifier;

	@Inject
	ApexStaticResourcesServlet(Log log, @Optional @Named("apex") Connection apexWorkspaceSchema,
							   @Named("plsql") Connection plsqlGateway,
							   @Optional URLMappingTargetIdentifier targetIdentifier,
							   ApexBotPolicy apexBotPolicy,
							   JDBCStatements jdbc, IOStreams streams, PathTemplates pathTemplates,
							   @Named("owa.trace.sql") boolean trace, EnvironmentDescriptor environmentDescriptor) {
		this.conn = (apexWorkspaceSchema == null) ? plsqlGateway : apexWorkspaceSchema;
		// The cleanup helper and the web agent are both null only when conn is null, and doGet
		// then refuses every request.
		this.cleanup = (this.conn == null) ? null : new ConnectionCleanup(log, true);
		// The bot policy always consults the plsql connection, even when calls run on the apex
		// connection.
		this.policyConnection = plsqlGateway;
		this.targetIdentifier = targetIdentifier;
		this.apexBotPolicy = apexBotPolicy;
		this.jdbc = jdbc;
		this.owa = (this.conn == null) ? null : new OracleWebAgent(log, new ResourceGeneratorConnections(this.conn, null,
				null), jdbc, streams, trace, environmentDescriptor);
		this.pathTemplates = pathTemplates;
		// The choice is keyed on whether the apex connection was injected, not on conn, so it
		// stays consistent with the fallback above.
		this.handlerStatement = (apexWorkspaceSchema == null) ? NO_SCHEMA_HANDLER_STMT : SCHEMA_HANDLER_STMT;
	}

	@FrameOptions(FramePolicy.ALLOW)
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// With no usable connection, requests fail as forbidden rather than reaching the database.
		if (owa == null) {
			throw new ForbiddenException();
		}
		// The bot check runs before path matching and any database work, so a refused client
		// causes no call.
		validateApexBotPolicy(request);

		PathTemplateMatch match = pathTemplates.matchedTemplate(request);
		MultiMap<String, String> uriParameters = match.parameters();
		try (BindableCall call = jdbc.call(conn, this.handlerStatement)) {
			// The web agent is initialised with the request before the statement executes, and it
			// renders only afterwards, so the steps must stay in this order.
			owa.init(request);

			Map<String, Object> params = new LinkedHashMap<>();
			// The url bind receives the value captured by the :path* wildcard of the dispatch
			// template.
			params.put("url", uriParameters.get("path"));

			call.bind(params);
			call.execute();

			owa.renderResponse(response);
		} catch (SQLException e) {
			// Any SQLException is converted into a servlet response error rather than propagated
			// raw.
			throw JDBCServletResponseExceptions.handle(e);
		} finally {
			// The finally block releases the connection after success or failure, before the next
			// request reuses it.
			if (cleanup != null) {
				cleanup.cleanup(conn);
			}
		}
	}

	/**
	 * A refused request fails with a forbidden error whose reason names the user-agent.
	 */
	private void validateApexBotPolicy(HttpServletRequest request) {
		if (!this.apexBotPolicy.allowed(request, this.policyConnection, this.targetIdentifier)) {
			throw new ForbiddenException(Reason.reason(
					"user-agent",
					new TranslatableMessage("Bot access is not allowed")));
		}
	}

	private static final long serialVersionUID = 1633951978302063749L;
	/**
	 * The SQL texts are loaded from class resources once, when the class initialises. Both
	 * statements are built once and shared by all instances.
	 */
	private static final String _NO_SCHEMA_HANDLER_STMT_SQL =
			Text.load(ApexStaticResourcesServlet.class, "apex_noschema_static_resource.sql");
	private static final String _SCHEMA_HANDLER_STMT_SQL =
			Text.load(ApexStaticResourcesServlet.class, "apex_schema_static_resource.sql");

	private static final Statement NO_SCHEMA_HANDLER_STMT = Statements.getInstance().call()
			.append(_NO_SCHEMA_HANDLER_STMT_SQL).build();
	private static final Statement SCHEMA_HANDLER_STMT = Statements.getInstance().call()
			.append(_SCHEMA_HANDLER_STMT_SQL).build();
}
