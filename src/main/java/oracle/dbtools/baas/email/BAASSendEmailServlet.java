package oracle.dbtools.baas.email;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASRateLimitVerifier;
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
 * Servlet for sending user verification email on premise. The verification email is sent to the user to verify the email address _or_
 * reset the password. The user is redirected to the link in the email to complete the verification or password reset.
 * @see BAASVerifyCodeServlet
 */
@Dispatches(value = {
        @PathTemplate(name = "OnpremSendEmail", value = "/_/baas-services/idm/onprem/:project_id/sendemail")
})
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@Verifiers({BAASEmailVerifier.class, BAASEmailRequestTypeVerifier.class, BAASRateLimitVerifier.class})
public class BAASSendEmailServlet extends BAASOperationServlet {

    private static final long serialVersionUID = -7147812646598104534L;
    @Inject
    BAASSendEmailServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    /**
     * Handles GET requests to send an email to the user by providing the url to redirect to.
     * @param req the servlet request
     *            <p>QueryParameters: email - user email address, requesttype - either "verifyemail" or "resetpwd"</p>
     * @param resp the servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASSendEmailServlet doGet");

        // Neither value is checked here. The class lists BAASEmailVerifier and
        // BAASEmailRequestTypeVerifier in @Verifiers.
        String email = req.getParameter("email");
        String requestType = req.getParameter("requesttype");

        project.getProjectId();

        String requestURL = req.getRequestURL().toString();
        // The base URL is everything before the first "/sendemail". For example,
        // ".../idm/onprem/p1/sendemail" becomes ".../idm/onprem/p1", and getUrl builds the emailed
        // link from that base.
        int index = requestURL.indexOf("/sendemail");

        if (index != -1) {
            requestURL = requestURL.substring(0, index);
            // Create an instance of EmailHelper to handle sending the email
            EmailHelper emailService = new EmailHelper(project, requestType, log);
            // Generate the url for a given email address and base URL.
            String url = emailService.getUrl(requestURL, email);
            // An empty URL is the failure signal from getUrl. The request ends with a 500 before
            // any email is sent.
            if (url.equals("")) {
                // Error generating opcode
                BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error generating opcode");
                return;
            }
            // Send email with the provided url
            int status;
            try {
                status = emailService.sendEmail(url, email);
            } catch (EmailOpException e) {
                log.fine("Email send failed with status " + e.getStatusCode());
                // The status and message from EmailOpException go to the client as they are.
                BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
                return;
            }

            // Status 1 means the email was sent. Any other status returned without an exception
            // becomes a 502.
            if (status == SUCCESS) {
                // Email sent successfully
                BAAS.Response.onSuccess(resp, "successfully sent");
            } else {
                // Email wasn't sent
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Error sending email");
            }


        } else {
            // Substring not found in the URL
            log.finer("SendEmail: Substring not found in the URL.");
            // Reached only when the request URL does not contain "/sendemail", the segment this
            // servlet's path template ends with.
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid URL");


        }
    }
    private final int SUCCESS = 1;
}
