package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.email.EmailHelper;
import oracle.dbtools.email.EmailOpException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet for verifying user email address and resetting user password for on premise installations.
 * The user is redirected to this servlet from the email.
 */
@Dispatches(value = {
        @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/verifycode")
})
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@Verifiers(BAASEmailRequestTypeVerifier.class)
public class BAASVerifyCodeServlet extends BAASOperationServlet {


    private int SUCCESS = 1;

    private static final long serialVersionUID = -7147812646598104535L;

    @Inject
    BAASVerifyCodeServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    /**
     * Handles GET requests to the servlet.
     * @param req the servlet request
     *            <p>QueryParameters: code - the code sent in the email,
     * requesttype - type of email verification to handle, either "verifyemail" or "resetpwd"</p>
     * @param resp the servlet response
     * @throws ServletException
     * @throws IOException
     *
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASVerifyCodeServlet doGet");

        // The requesttype value is passed to EmailHelper as is. This class lists
        // BAASEmailRequestTypeVerifier in @Verifiers instead of checking it here.
        String requestType = req.getParameter("requesttype");
        project.getProjectId();

        // Extract the code from the query parameters
        String code = req.getParameter("code");

        // Only a missing code is rejected here. An empty or wrong code is left to verifyCode to
        // judge.
        if (code == null) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Incorrect code");
            return;
        }

        // Create an instance of EmailHelper to handle verifying the email code
        EmailHelper emailService = new EmailHelper(project, requestType, log);

        // Verify the code
        JsonObject verificationResponse;
        try {
            verificationResponse = emailService.verifyCode(code);
        } catch (EmailOpException e) {
            log.fine("Email verification failed with status " + e.getStatusCode());
            // The status and message come from EmailOpException, so a rejected code reports
            // whatever status the helper chose.
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
            return;
        }

        // A null result returned without an exception is treated as a server-side failure (500),
        // not as a bad code.
        if (verificationResponse != null) {
            // The helper's JSON object is returned to the client unchanged as the success body.
            BAAS.Response.onSuccess(resp, verificationResponse);
        } else {
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error verifying code");
        }

    }
}
