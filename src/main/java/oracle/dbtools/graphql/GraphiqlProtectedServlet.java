/*
 * Answers a GET at /_/graphql/admin/protected.json with a fixed JSON success body. Who may receive
 * it is decided by the class-level RequiresPrivilege on the built-in Authenticated privilege, not
 * by code in the handler.
 */
package oracle.dbtools.graphql;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

/**
 * Reports success to callers that are authenticated
 */
@Provides
@Dispatches(
        @PathTemplate(
                value = "/_/graphql/admin/protected.json",
                cors = CrossOriginSharingPolicy.DENY
        )
)
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class GraphiqlProtectedServlet extends HttpServlet {
    private static final long serialVersionUID = 3801149114289895006L;

    /**
     * The empty constructor lets the injector create the servlet; it has no dependencies.
     */
    @Inject
    GraphiqlProtectedServlet() {

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType(ContentTypes.JSON.mediaType());
        // The body is written and flushed at once, and no request data is read.
        resp.getWriter().append("{\"success\": true}");
        resp.flushBuffer();
    }

}
