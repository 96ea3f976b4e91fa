package oracle.dbtools.scheduling;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Serves a database scheduler job or program of the SQL web workspace, named by the query
 * parameters {@code type} ({@code scheduler_job} or {@code scheduler_program}), {@code schema}
 * and {@code name}: its details as JSON, or the DDL the database gives for it, read over the
 * schema's connection.
 */
@Provides
@Dispatches({
	@PathTemplate(name = "details", value = "/_sdw/scheduling/object/", methods = "GET"),
	@PathTemplate(name = "ddl", value = "/_sdw/scheduling/object/ddl", methods = "GET")
})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class SchedulingObject extends HttpServletBase {

	private static final Logger LOG = Logger.getLogger(SchedulingObject.class.getName());
	private static final long serialVersionUID = 5409226461530383367L;

	private final PathTemplates pathTemplates;
	private final Connection conn;

	@Inject
	SchedulingObject(final PathTemplates pathTemplates, @Named("ords") final Connection conn) {
		this.pathTemplates = pathTemplates;
		this.conn = conn;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The matched template decides the answer. Every path other than "details" is served as
		// DDL.
		if ("details".equals(pathTemplates.matchedTemplate(req).name())) {
			SchedulingUtil.getObjectDetails(conn, req, resp, LOG);
			return;
		}
		// This call reads only the query parameters and writes nothing to the response, so an
		// unsupported type is answered here.
		final SchedulingUtil.TypeDescriptor td = SchedulingUtil.getTypeDescriptorL(conn, req, resp, LOG);
		if (td.err != null) {
			SchedulingUtil.setObjectTypeNotSupported(resp, td.type);
			return;
		}
		// A missing schema or name stays null in td and is passed on unchanged.
		final String ddl = SchedulingUtil.getExistingObjectDDL(conn, td, LOG);
		// no DDL when the object is not there or the database cannot give it
		if (ddl == null) {
			// The 404 has no body and no content type.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType(DMWUtil.CT_TEXT);
		resp.getWriter().print(ddl);
	}
}
