package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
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
 * Servlet for resetting user password for on premise installations.
 * The user is redirected to this servlet by the link sent in the email.
 * This servlet is the second step in the process of resetting the password
 * where the user submits the code and the new password in the form.
 */
@Dispatches(value = {
        @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/resetpwd")
})
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class BAASResetPwdServlet extends BAASOperationServlet {

    private static final long serialVersionUID = -7147812646598104536L;
    private final Resource resetPasswordTemplate;
    private static final int MAX_RESET_PASSWORD_BODY_BYTES = 4096;
    private static final int MAX_RESET_PASSWORD_TEMPLATE_BYTES = 2 * 1024 * 1024;

    @Inject
    BAASResetPwdServlet(Log log, Connection conn, PathTemplates pathTemplates, ClassLoaderResources classLoaderResources) {
        super(conn, log, pathTemplates);
        // The template is resolved once per servlet instance, but its contents are read again on
        // every GET.
        this.resetPasswordTemplate = ResourcesContainer
                .builder(classLoaderResources)
                .base("onprem-email-templates/")
                .build()
                .get("reset-pwd-form.html");
    }

    /**
     * Handles GET requests to the servlet to display the reset password form.
     * @param req the servlet request
     *            <p>QueryParameters: code - the code sent in the email</p>
     * @param resp the servlet response
     * @throws ServletException
     * @throws IOException
     *
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        log.fine("BAASResetpwdServlet doGet");

        String code = req.getParameter("code");

        // The code value is only required, not validated or used. The same static form is served
        // for every code.
        if (code == null) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing parameters");
            return;
        }

        // Load the reset password form template
        String htmlContent = getHTMLEmailTemplate();

        log.finest("Reset password email template loaded");

        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(htmlContent);

    }

    /**
     *  Handles POST requests to the servlet to reset the password.
     * @param req the servlet request
     *            <p>Request body: code - the code sent in the email, password - the new password</p>
     * @param resp the servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        log.fine("BAASResetPwdServlet doPOST");

        JsonObject jsonObject;
        try {
            // The body is capped at 4096 bytes. A larger body gets a 413 and the handler stops
            // before any field is read.
            jsonObject = BAAS.Request.safeReadBody(req, MAX_RESET_PASSWORD_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        }
        // A missing field or a non-string value such as a number yields null, so both cases fall
        // into the 400 below.
        String code = jsonObject.getString("code", null);
        String password = jsonObject.getString("password", null);

        project.getProjectId();

        // Only absent values are rejected here. Empty strings pass on to resetPassword.
        if (code == null ||  password == null) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid parameters");
            return;
        }

        EmailHelper emailService = new EmailHelper(project, "resetpwd", log);

        int status;
        try {
            status = emailService.resetPassword(code, password);
        } catch (EmailOpException e) {
            log.fine("Email reset password failed with status " + e.getStatusCode());
            // EmailOpException carries its own HTTP status and client message, and both are passed
            // to the response unchanged.
            BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
            return;
        }

        JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
        // Status 1 is success. Any other status returned without an exception is reported as a
        // 502.
        if (status == SUCCESS) {
            jsonResponse.add("success", true);
            BAAS.Response.onSuccess(resp, jsonResponse.build());
        } else {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "Error resetting password");
        }

    }

    private String getHTMLEmailTemplate() throws IOException {
        byte[] content;
        try (InputStream input = resetPasswordTemplate.inputStream()) {
            // Reading one byte past the limit lets the check below tell a template of exactly
            // 2,097,152 bytes (accepted) from a larger one (2,097,153 bytes read, rejected)
            // without reading an unbounded stream.
            content = input.readNBytes(MAX_RESET_PASSWORD_TEMPLATE_BYTES + 1);
        }
        // Oversized templates fail the GET with an IOException instead of sending a truncated
        // page.
        if (content.length > MAX_RESET_PASSWORD_TEMPLATE_BYTES) {
            throw new IOException("Reset password template too large");
        }
        // The bytes are decoded as UTF-8 to match the charset declared in doGet.
        return new String(content, StandardCharsets.UTF_8);
    }

    private static final int SUCCESS = 1;
}
