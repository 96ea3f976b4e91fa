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
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Generates the DDL of a database scheduler job or program of the SQL web workspace from the
 * fields of the JSON body: of a new object, or, when the query parameters {@code schema} and
 * {@code name} name an existing one, the changes that bring it to those fields. The query
 * parameter {@code type} is {@code scheduler_job} or {@code scheduler_program}.
 */
@Provides
@Dispatches(@PathTemplate(value = "/_sdw/scheduling/ddlgen", methods = "POST"))
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class SchedulingDDLGen extends HttpServletBase {

	private static final Logger LOG = Logger.getLogger(SchedulingDDLGen.class.getName());
	private static final long serialVersionUID = -2301942467013387131L;

	private final Connection conn;

	@Inject
	SchedulingDDLGen(@Named("ords") final Connection conn) {
		this.conn = conn;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The type is checked first, so an unsupported type gets 501 before the body is read.
		final String type = req.getParameter("type");
		if (!SchedulingUtil.isSupportedType(type)) {
			SchedulingUtil.setObjectTypeNotSupported(resp, type);
			return;
		}
		// Only the presence of "name" picks the branch. An empty name still goes to
		// getEditedObjectDDL, which then generates new-object DDL. The "--error..." texts are not
		// empty, so they are written as the DDL.
		final String ddl = req.getParameter("name") == null
				? SchedulingUtil.getNewObjectDDL(conn, req, resp, type, LOG)
				: SchedulingUtil.getEditedObjectDDL(conn, req, resp, LOG);
		// an empty DDL follows a refused body, whose answer is already written
		if (!ddl.isEmpty()) {
			resp.setContentType(DMWUtil.CT_TEXT);
			resp.getWriter().print(ddl);
		}
	}
}
