/*
 * Renders an HTML page showing the source and expiry of a SQL query shared through a
 * pre-authenticated link. The constructor roots a resource container at "/" and prepares a query
 * with one named String parameter. On each GET, the localized shared-queries template is located
 * relative to the matched path. The query then runs with the request's "id" parameter bound as the
 * URI template. The first row's SOURCE and EXPIRATION are HTML-escaped into the template's
 * placeholders. The page is written as text/html with a restrictive Content-Security-Policy.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

/**
 * This class enables the viewing of a shared SQL Code via PAR (Pre-Authenticated REST)
 */
@Provides
@Dispatches(@PathTemplate(value="/_sdw/queries/", methods="GET"))
@EnabledBy("feature.sdw")
public class SDWSharedQueries extends HttpServletBase {

	private final PathTemplates pathTemplates;
	
	private final ResourcesContainer res;
	private final Log log;
	private final IOStreams streams;
	/**
	 * One injected connection named "ords", used by every request this servlet handles.
	 */
	private final Connection conn;
	private final JDBCStatements jdbc;
	/**
	 * Prepared once in the constructor from MODULE with URITEMPLATE declared as a String
	 * parameter, then bound fresh on each request.
	 */
	private final Statement module;

	/**
	 * Finds the GET handler in the fixed module com.oracle.dbtools.queries whose URI template
	 * equals the bound value. It returns the handler source and the link's expiration rounded by
	 * ORDS_PAR. The WHERE conditions on the joined tables drop any link without a matching
	 * handler, template and module.
	 */
	private static final String MODULE = "SELECT SOURCE, ("
			+ " SELECT ROUND( ORDS_PAR.PAR_EXPIRATION_BY_ALIAS( P_PAR_ALIAS => PAR.ALIAS ) ) FROM DUAL )"
			+ " AS EXPIRATION"
			+ " FROM ORDS_METADATA.USER_ORDS_PAR PAR"
			+ " LEFT JOIN ORDS_METADATA.USER_ORDS_HANDLERS HANDLERS ON PAR.HANDLER_ID = HANDLERS.ID"
			+ " LEFT JOIN ORDS_METADATA.USER_ORDS_TEMPLATES TEMPLATES ON HANDLERS.TEMPLATE_ID = TEMPLATES.ID"
			+ " LEFT JOIN ORDS_METADATA.USER_ORDS_MODULES MODULES ON TEMPLATES.MODULE_ID = MODULES.ID"
			+ " WHERE TEMPLATES.URI_TEMPLATE = :URITEMPLATE"
			+ " AND HANDLERS.METHOD = 'GET'"
			+ " AND MODULES.NAME = 'com.oracle.dbtools.queries'";
	
	private static final String SDW_UI_BASE = "/_sdw/";
	private static final String URI_TEMPLATE = "URITEMPLATE";
	private static final String CONTENT_SECURITY_POLICY_HEADER = "Content-Security-Policy";
	private static final String SHARED_QUERIES_CONTENT_SECURITY_POLICY = "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data:";
	/**
	 * Replaced literally by String.replace, so every occurrence in the template is filled, not
	 * only the first.
	 */
	private static final String CODE = "{{code}}";
	private static final String EXPIRATION_DATE = "{{expiration_date}}";
	
	private static final long serialVersionUID = -3199046291699191017L;
	
	@Inject
	SDWSharedQueries(
			final SDWStaticResources resources,
			final PathTemplates pathTemplates,
			final IOStreams streams,
			final Log log,
			@Named( "ords" ) final Connection conn,
			final JDBCStatements jdbc,
			final Statements stmts,
			@Named("feature.sdw") final Boolean sdwEnabled) {
		// Rooting at "/" lets doGet address the template with a path derived from the matched
		// route rather than an absolute name.
		this.res = ResourcesContainer.builder(resources).base("/").build();
		this.pathTemplates = pathTemplates;
		this.log = log;
		this.streams = streams;
		this.conn = conn;
		this.jdbc = jdbc;
		this.module = (Statement)stmts.query()
					.append(MODULE)
					.parameter(URI_TEMPLATE, String.class)
					.build();		
	}
	
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Localization l8n = Localization.choose(req);
		Resources resources = l8n.resources(this.res);
		TashResources templates = new TashResources(this.log, resources);
		PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
		// For the route "/_sdw/queries/", removing the base gives "queries/". Appending the suffix
		// gives "queries/../shared-queries/index.html", which points at a sibling folder of the
		// route.
		String pattern = match.pattern().replace(SDW_UI_BASE, "") + "../shared-queries/index.html";
		TashTemplate template = templates.template(pattern);
		
		// These defaults stay when no row matches, so the page still renders, with an empty code
		// block and date.
		String sourceCode = "";
		String expirationDate = "";
		
		try (BindableQuery query = this.jdbc.query(this.conn, this.module)) {
			// This is null when the request has no "id" parameter, and it is bound unchanged.
			String URItemplate = req.getParameter("id");
			
			ImmutableMap<String, Object> parameters = Immutables.maps().builder()
					.add(URI_TEMPLATE, URItemplate)
					.build();

			query.bind(parameters);
			try (ResultSet rs = query.executeQuery()){
				// Only the first row is read; any further rows are ignored.
				if (rs.next()) {
					sourceCode = rs.getString("SOURCE");
					expirationDate = rs.getString("EXPIRATION");
				}
			}
		} catch (SQLException e) {
			// The SQL error is converted into a servlet response exception and thrown, so no
			// partial page is written.
			throw JDBCServletResponseExceptions.handle(e);
		}
		
		String html = renderSharedQueryTemplate(template.toString(), sourceCode, expirationDate);

		StringReader text = new StringReader(html);

		// Set Content-Security-Policy to provide an additional layer of security and protection
		// against certain types of attacks, such as cross-site scripting (XSS) and data injection attacks. 
		resp.setHeader(CONTENT_SECURITY_POLICY_HEADER, SHARED_QUERIES_CONTENT_SECURITY_POLICY);

		// The type and header are set before getWriter is called, and flushBuffer commits the
		// complete page at once.
		resp.setContentType("text/html");
		streams.copy(text, resp.getWriter());
		resp.flushBuffer();
    }

	/**
	 * Package-private and static, so rendering can be exercised without a servlet or database.
	 * Both values are escaped before insertion, so source containing "<script>" appears as text
	 * rather than markup.
	 */
	static String renderSharedQueryTemplate(String htmlTemplate, String sourceCode, String expirationDate) {
		String html = htmlTemplate.replace(CODE, escapeHtml(sourceCode));
		return html.replace(EXPIRATION_DATE, escapeHtml(expirationDate));
	}

	/** Escapes the value for HTML; a null result becomes an empty string. */
	private static String escapeHtml(String value) {
		String escaped = Text.escapeHtml(value);
		return escaped == null ? "" : escaped;
	}
}
