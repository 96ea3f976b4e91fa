/*
 * Decides whether a run-query request against a document path is allowed by the security rules
 * stored in the database. evaluate parses the query and the optional auth JSON, builds a
 * rule-lookup path from the query's "path" array, loads every rule list whose stored path pattern
 * matches, and hands them to the authorization engine. It maps the verdict to 1 for PASS, -1 for
 * FAIL and 0 for UNSUPPORTED, and returns -1 on unparsable input or when no rule matches. The same
 * object is passed to the engine as its DataSource, so get and exists read stored documents during
 * evaluation. All queries share the one connection given to the constructor.
 */
package oracle.dbtools.baas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import oracle.dbtools.baas.authz.AuthorizationEngineJson;
import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASRuleEvaluator implements DataSource {
    private final Connection conn;
    private final Log log;
    private final ObjectMapper mapper;

    /**
     * Each row's path column acts as a regular expression anchored at both ends, so the request
     * path must match a rule pattern in full; only rows with SERVICE = 1 are read.
     */
    private static final String GET_RULES =
            " SELECT RLIST FROM  BAASSYS.USER_BAAS_SECURITYRULES WHERE SERVICE = 1 AND  REGEXP_LIKE(?, '^' || path || '$') ";
    private static final String GET_OBAAS = "{ ? = call BAASSYS.DBMS_BAAS.GET_OBAAS(?) }";
    /**
     * The PL/SQL boolean is turned into 1 or 0 so it can be read back as an INTEGER out parameter.
     */
    private static final String EXISTS_OBAAS = "BEGIN ? := CASE WHEN BAASSYS.DBMS_BAAS.EXISTS_OBAAS(?) THEN 1 ELSE 0 END; END;";

    public BAASRuleEvaluator(Connection conn, Log log) {
        this.conn = conn;
        this.log = log;
        this.mapper = new ObjectMapper();
    }

    public int evaluate(String queryJsonStr, String authJsonStr) {
        final JsonNode queryJson;
        final JsonNode authJson;
        try {
            queryJson = mapper.readTree(queryJsonStr);
            // Auth is optional; a null string reaches the engine as a null node.
            authJson = authJsonStr == null ? null : mapper.readTree(authJsonStr);
        } catch (JsonProcessingException e) {
            log.info("Input parsing error during rule evaluation");
            return -1;
        }

        final String reqPath = extractPath(queryJson);
        final ArrayNode rulesJson = getSecurityRules(reqPath);
        // No matching rule counts as a denial, the same as FAIL, rather than as UNSUPPORTED.
        if (rulesJson.isEmpty()) {
            return -1;
        }

        final AuthorizationEngineJson engine = new AuthorizationEngineJson(this, log);
        final AuthorizationDecision decision = engine.authorize(queryJson, rulesJson, authJson);
        // Logs only when the decision carries a reason.
        decision.reason().ifPresent(r -> log.info("Rule Engine Verdict: [" + decision.status() + ", " + r.toString() + "]"));
        switch (decision.status()) {
        case PASS:
            return 1;
        case FAIL:
            return -1;
        case UNSUPPORTED:
            return 0;
        }
        // Reached only for a status other than the three above, which maps to 0 like UNSUPPORTED.
        return 0;
    }

    /**
     * Each row's RLIST is parsed and added as one array element; rows that fail to parse are
     * skipped. On an SQL error the rows gathered so far are returned, possibly none, which
     * evaluate treats as a denial.
     */
    private ArrayNode getSecurityRules(String path) {
        ArrayNode arrayNode = mapper.createArrayNode();
        try (PreparedStatement statement = conn.prepareStatement(GET_RULES)){
            statement.setString(1, path);
            ResultSet results = statement.executeQuery();
            while (results.next()){
                String jsonString = results.getString(1);
                try {
                    JsonNode node = mapper.readTree(jsonString);
                    arrayNode.add(node);
                } catch (JsonProcessingException e) {
                    log.fine("Error parsing stored security rule");
                }

            }
        } catch (SQLException e) {
            log.info("Error fetching security rules");
        }
        return arrayNode;
    }

    @Override
    public JsonNode get(String path) {
        // Splits the slash path into a JSON array of segments, e.g. "users/u1" becomes
        // ["users","u1"] and "/users/u1" becomes ["","users","u1"]. Returns null on an SQL or JSON
        // error.
        final String[] path_arr = path.split("/");
        ArrayNode arrayNode = mapper.createArrayNode();

        for (String p : path_arr) {
            arrayNode.add(p);
        }

        final String pathInput = arrayNode.toString();

        try (CallableStatement cstmt = conn.prepareCall(GET_OBAAS)) {
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.setString(2, pathInput);
            cstmt.execute();

            final String result = cstmt.getString(1);
            return mapper.readTree(result);
        } catch (SQLException e) {
            log.fine("Error calling get() during rule evaluation");
        } catch (JsonProcessingException e) {
            log.fine("Invalid JSON from get() during rule evaluation");
        }
        return null;
    }

    @Override
    public boolean exists(String path) {
        // Builds the same segment array as get; any SQL error yields false.
        final String[] path_arr = path.split("/");
        ArrayNode arrayNode = mapper.createArrayNode();

        for (String p : path_arr) {
            arrayNode.add(p);
        }

        final String pathInput = arrayNode.toString();

        try (CallableStatement cstmt = conn.prepareCall(EXISTS_OBAAS)) {
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.setString(2, pathInput);
            cstmt.execute();

            boolean exists = cstmt.getInt(1) == 1;
            return exists;
        } catch (SQLException e) {
            log.fine("Error calling exists() during rule evaluation");
        }
        
        return false;
    }

    /**
     * Keeps even-index segments and replaces odd-index ones with _docId, then appends a final
     * /_docId. Example: ["users","u1","posts"] gives "/users/_docId/posts/_docId". A missing or
     * non-array path gives "//_docId".
     */
    private static String extractPath(JsonNode node) {
        ArrayList<String> path = new ArrayList<>();
        int cnt = 0;
        if (node.has("path") && node.get("path").isArray()) {
            for (JsonNode p : node.get("path")) {
                if (cnt % 2 == 0) {
                    path.add(p.asText());
                } else {
                    path.add("_docId");
                }
                cnt++;
            }
        }
        return "/"+ String.join("/", path) + "/_docId";
    }
}
