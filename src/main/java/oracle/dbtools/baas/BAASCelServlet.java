/*
 * Manages a project's CEL security rules over HTTP. POST takes a rule from the request body,
 * parses it with CelMain, runs the visitors over the parse tree and then executes the resulting
 * DML on the servlet's connection. GET lists the stored rules for one storage type as JSON. Both
 * methods first check the caller's project role and require a storage value between 1 and 3. Each
 * CelMain stage signals success with a status of 200 in its result map, so the first non-200
 * status ends the request and becomes the HTTP code.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.cel.CelMain;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * The :project_id segment captured by this route is what doPost reads back through
 * pathTemplates.matchedTemplate.
 */
@Dispatches(value = { @PathTemplate(name = "resources", value = "/_/baas-panel/project/cel/:project_id") })
@Provides({ HttpServletBase.class })
@EnabledBy({ "feature.fusabase" })
public class BAASCelServlet
        extends BAASOperationServlet {
    // 24 * 1024 = 24576 bytes. It is checked against both the declared Content-Length and the
    // bytes actually read, so a 24576-byte body passes and a 24577-byte body is refused.
    static final int MAX_CEL_RULE_BYTES = 24 * 1024;
    static final int MAX_CEL_PARSE_ERROR_LOG_CHARS = 512;
    // Built once at class load from the limit, so the text reads 24576 bytes and follows any
    // change to MAX_CEL_RULE_BYTES.
    static final String CEL_RULE_BODY_TOO_LARGE = "CEL rule body exceeds maximum size of " + MAX_CEL_RULE_BYTES + " bytes";
    static final String CEL_RULE_PARSE_ERROR = "Invalid CEL rule";

    private final static long serialVersionUID = -7147812646598104519L;

    // STYPE is bound to the storage number, and rows come back oldest first by CTIME, which fixes
    // the order of the JSON array in doGet.
    private static final String BAAS_CEL_METADATA = "select RULE, CTIME, PUBLISH from BAAS_CEL_METADATA where STYPE = ? order by CTIME";
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    // Passes conn, log and pathTemplates to the superclass in that order, which differs from this
    // constructor's own parameter order.
    @Inject
    BAASCelServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        log.fine("BAASCelServlet doPost");
        // Writing rules needs the DEVELOPER role, while reading them in doGet needs only VIEWER.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }
        if (!req.getParameterMap().containsKey("storage")) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "request should contain key 'storage'");
            return;
        }
        
        // POST must carry storage as its only parameter, so a request with storage=2&x=1 gets a
        // 400 that reports 2 parameters.
        if (req.getParameterMap().size() != 1) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "there are " + req.getParameterMap().size() + " request parameter(s). (should be 1)");
            return;
        }
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        String projectId = (String) matched.parameters().get("project_id");

        int storage;
        try {
            String strStype = req.getParameter("storage");
            storage = Integer.parseInt(strStype);
            // The range check throws into the same catch as a parse failure, so "0", "4" and "abc"
            // all get the same 400 message.
            if (storage > 3 || storage < 1) {
                throw new Exception("Invalid storage option!");
            }
        } catch (Exception e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "request should contain 'storage' as: [1, 3]");
            return;
        }

        // A null return means readCelRuleBody has already written a 413 response, so this method
        // must stop without writing anything else.
        String celStr = readCelRuleBody(req, resp);
        if (celStr == null) {
            return;
        }

        CelMain myCel = new CelMain();

        HashMap<String, Object> m = myCel.runParser(celStr);
        // The parser's status becomes the HTTP status. The client sees only the generic
        // CEL_RULE_PARSE_ERROR text, and the log records only the status number, not the rule.
        if (((Integer) m.get("status")) != 200) {
            log.fine("CEL parse failed status=" + m.get("status"));
            BAAS.Response.onError(resp, ((Integer) m.get("status")), CEL_RULE_PARSE_ERROR);
            return;
        }

        boolean dml_via_sqlstmt = false;
        boolean validate_request_resource = false;
        // Both flags are passed as false. The visitors turn the parse tree into the path2actionObj
        // map that execDMLs consumes below.
        m = myCel.runVisitors((ParseTree) m.get("tree"), storage, 
            dml_via_sqlstmt, validate_request_resource, this.log);
        if (((Integer) m.get("status")) != 200) {
            log.fine("CEL visitor failed status=" + m.get("status"));
            BAAS.Response.onError(resp,  ((Integer) m.get("status")), CEL_RULE_PARSE_ERROR);
            return;
        }

        // Runs the statements for this project and storage type on the shared connection, passing
        // the raw rule text along with the per-path action map.
        m = myCel.execDMLs(
                    conn, 
                    projectId, 
                    storage, 
                    (HashMap<String, HashMap<String, String>>) m.get("path2actionObj"),
                    celStr, 
                    this.log);

        if (((Integer) m.get("status")) != 200) {
            log.fine("CEL DML execution failed status=" + m.get("status"));
            BAAS.Response.onError(resp,  ((Integer) m.get("status")), "Failed to add security rule");
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    // Returns the body decoded as UTF-8, or null after writing a 413. An unknown length of -1
    // passes the first check, which is why the loop also counts the real bytes.
    static String readCelRuleBody(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        long contentLength = req.getContentLengthLong();
        if (contentLength > MAX_CEL_RULE_BYTES) {
            rejectCelRuleBodyTooLarge(resp);
            return null;
        }

        ServletInputStream in = req.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int totalBytes = 0;
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            totalBytes += bytesRead;
            // The total is checked before the write, so the buffer never holds more than the
            // limit. If every read fills 4096 bytes, a 30000-byte body reaches 24576 after six
            // reads and is refused on the seventh, at 28672.
            if (totalBytes > MAX_CEL_RULE_BYTES) {
                rejectCelRuleBodyTooLarge(resp);
                return null;
            }
            body.write(buffer, 0, bytesRead);
        }

        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void rejectCelRuleBodyTooLarge(HttpServletResponse resp) throws IOException {
        BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, CEL_RULE_BODY_TOO_LARGE);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        log.fine("BAASCelServlet doGet");
        // Reading the rule history needs only the VIEWER role.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // Extra query parameters are not rejected here, unlike in doPost.
        if (!req.getParameterMap().containsKey("storage")) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "request should contain key 'storage'");
            return;
        }

        int storage;
        try {
            String strStype = req.getParameter("storage");
            storage = Integer.parseInt(strStype);
            if (storage > 3 || storage < 1) {
                throw new Exception("Invalid storage option!");
            }
        } catch (Exception e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "request should contain 'storage' as: [1, 3]");
            return;
        }

        // Try-with-resources closes the statement and the result set but leaves the shared
        // connection open.
        try (PreparedStatement stmt = conn.prepareStatement(BAAS_CEL_METADATA)) {
            stmt.setInt(1, storage);
            JsonArrayBuilder resBuilder = Json.createArrayBuilder();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String rule = rs.getString("RULE");
                    int publish = rs.getInt("PUBLISH");
                    java.sql.Timestamp created = rs.getTimestamp("CTIME");

                    // created_at comes from Timestamp.toString, which uses the JDBC escape format
                    // yyyy-mm-dd hh:mm:ss.fffffffff.
                    resBuilder.add(Json.createObjectBuilder()
                            .add("rule", rule)
                            .add("created_at", created.toString())
                            .add("publish", publish));
                }
            }

            // The response body is {"rules": [...]}, with an empty array when no rows match the
            // storage type.
            JsonObject finalRes = Json.createObjectBuilder()
                .add("rules", resBuilder)
                .build();
            
            BAAS.Response.onSuccess(resp, finalRes);
        } catch (SQLException e) {
            log.warning("Error fetching CEL metadata");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to fetch security rules");
        }
    }

}
