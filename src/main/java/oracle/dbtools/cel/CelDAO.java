/*
 * Persists the per-path action objects built by CelActionObjGen and calls the BAASSYS.DBMS_BAAS
 * console procedures. formSecRuleMetadataTabInsStmt only builds INSERT texts with values inlined
 * as SQL literals. execSecRuleIns, execSecRuleDel and execConsoleCel run stored-procedure calls on
 * a caller-supplied connection through CallableStatement. Each call binds its inputs, registers a
 * numeric status and a text response as out parameters, and returns them in a map under "status"
 * and "msg". The connection is neither closed, committed nor rolled back here, so transaction
 * control stays with the caller.
 */
package oracle.dbtools.cel;

import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

public class CelDAO {
    private final Log logger;

    public CelDAO(Log logger){
        this.logger = logger;
    }

    /**
     * Returns one INSERT text per path, in HashMap iteration order, for input keyed by
     * "<action>_baas" as genPath2ActionObj produces. A present action becomes a quoted literal
     * with inner quotes doubled; an absent one becomes the unquoted call empty_clob(). For a map
     * holding only read_baas, READ gets the literal and the other six columns get empty_clob().
     */
    public ArrayList<String> formSecRuleMetadataTabInsStmt(HashMap<String, HashMap<String, String>> path2ActionObj) {

        ArrayList<String> retList = new ArrayList<String>();
        final char LPAREN = '(';
        final char RPAREN = ')';
        final char COMMA = ',';
        final String SINGAL_QUOTE = "'";


        for (String path : path2ActionObj.keySet()) {
            HashMap<String, String> actionObj = path2ActionObj.get(path);

            String readStr = actionObj.containsKey("read_baas") ? 
                                (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("read_baas"))+SINGAL_QUOTE) : "empty_clob()";
            String writeStr = actionObj.containsKey("write_baas") ?
                                 (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("write_baas"))+SINGAL_QUOTE) : "empty_clob()";
            String getStr = actionObj.containsKey("get_baas") ? 
                                 (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("get_baas"))+SINGAL_QUOTE) : "empty_clob()";
            String listStr = actionObj.containsKey("list_baas") ? 
                                 (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("list_baas"))+SINGAL_QUOTE) : "empty_clob()";
            String updateStr = actionObj.containsKey("update_baas") ? 
                                 (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("update_baas"))+SINGAL_QUOTE) : "empty_clob()";
            String deleteStr = actionObj.containsKey("delete_baas") ?
                                 (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("delete_baas"))+SINGAL_QUOTE) : "empty_clob()";
            String createStr = actionObj.containsKey("create_baas") ?
                                (SINGAL_QUOTE+escapeSqlLiteral(actionObj.get("create_baas"))+SINGAL_QUOTE) : "empty_clob()";


            StringBuilder sb = new StringBuilder();
            // The appends below must follow this column list exactly: path, read, write, get,
            // list, update, delete, create.
            sb.append("insert into baas_securityrule_metadata (PATH, READ, WRITE, RGET, RLIST, RUPDATE, RDELETE, RCREATE) values");
            sb.append(LPAREN);
            // add path
            sb.append(SINGAL_QUOTE);
            // The path is escaped the same way as the action values, so a path a'b is written as
            // 'a''b'.
            sb.append(escapeSqlLiteral(path));
            sb.append(SINGAL_QUOTE);
            sb.append(COMMA);

            // add read
            sb.append(readStr);
            sb.append(COMMA);

            // add write
            sb.append(writeStr);
            sb.append(COMMA);

            // add get
            sb.append(getStr);
            sb.append(COMMA);

            // add list
            sb.append(listStr);
            sb.append(COMMA);

            // add update
            sb.append(updateStr);
            sb.append(COMMA);

            // add delete
            sb.append(deleteStr);
            sb.append(COMMA);

            // add create
            sb.append(createStr);
            sb.append(RPAREN);

            String sql_stmt = sb.toString();
            // Only the action count is logged, not the statement text.
            logger.fine("Prepared CEL security rule metadata insert statement actionCount=" + actionObj.size());
            retList.add(sql_stmt);
        }

        return retList;
    }

    /**
     * Doubles each single quote, so it's becomes it''s; String.valueOf turns a null value into the
     * four letters null instead of throwing.
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a block with twelve positional markers. Markers 1 to 10 are inputs: project id, type,
     * path, then seven CLOBs. Markers 11 and 12 receive the status and the response, and the
     * response object is turned into text with stringify so JDBC can read it as a string.
     */
    private String buildSecRuleInsStmt() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   projectid    varchar2(60) := ?; ");
        plsqlBlock.append("   stype        number := ?; ");
        plsqlBlock.append("   path         varchar2(5000) := ?; ");
        plsqlBlock.append("   read         clob := ?; ");
        plsqlBlock.append("   write        clob := ?; ");
        plsqlBlock.append("   rget         clob := ?; ");
        plsqlBlock.append("   rlist        clob := ?; ");
        // Markers 8, 9 and 10 carry create, update and delete in that order, which is what
        // colNameMap in execSecRuleIns binds.
        plsqlBlock.append("   wcreate      clob := ?; ");
        plsqlBlock.append("   wupdate      clob := ?; ");
        plsqlBlock.append("   wdelete      clob := ?; ");
        plsqlBlock.append("   status       number; ");
        plsqlBlock.append("   p_response   json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_SECRULEINS(projectid, ");
        plsqlBlock.append("                                  stype, ");
        plsqlBlock.append("                                  path, ");
        plsqlBlock.append("                                  read, ");
        plsqlBlock.append("                                  write, ");
        plsqlBlock.append("                                  rget, ");
        plsqlBlock.append("                                  rlist, ");
        plsqlBlock.append("                                  wcreate, ");
        plsqlBlock.append("                                  wupdate, ");
        plsqlBlock.append("                                  wdelete, ");
        plsqlBlock.append("                                  status, ");
        plsqlBlock.append("                                  p_response); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_response.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Runs one procedure call per path and stops at the first status other than 200, returning
     * that status and the response text; calls already made for earlier paths are not undone here.
     * An empty map makes no database call and returns status 200 with an empty message.
     */
    public HashMap<String, Object> execSecRuleIns(Connection con, String projectId, int stype, 
                                            HashMap<String, HashMap<String, String>> path2ActionObj) 
                                            throws SQLException, IOException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        @SuppressWarnings("serial")
        HashMap<String, Integer> colNameMap = new HashMap<String, Integer>() {{
            put("read_baas", 4); put("write_baas", 5); put("get_baas", 6);
            put("list_baas", 7); put("create_baas", 8); put("update_baas", 9);
            put("delete_baas", 10);
        }};


        // loop through all path
        for (String path : path2ActionObj.keySet()) {
            HashMap<String, String> actionObj = path2ActionObj.get(path);
            // each iteration:
            // 1. Create stmt
            // 2. set PROJDID, STYPE, PATH; set READ, WRITE, RGET, RLIST, RCREATE, RUPDATE, RDELETE
            // 3. register status and p_response
            // 4. execute
            // 5. check status: If 200 then good and move to next iteration, otherwise exit
            String plsqlBlock = buildSecRuleInsStmt();

            try (CallableStatement cstmt = con.prepareCall(plsqlBlock)) {
                cstmt.setString(1, projectId);
                cstmt.setInt(2, stype);
                cstmt.setString(3, path);
                // Have to create a clob with content "", put it in the corresponding columns of core schema
                Clob emptyClob = con.createClob();
                emptyClob.setString(1, "");
                for(Map.Entry<String, Integer> entry : colNameMap.entrySet()){
                    String fromName = entry.getKey();
                    int toPos = entry.getValue();
                    if (actionObj.containsKey(fromName)) {
                        String clobData = actionObj.get(fromName);
                        // The action's JSON text is streamed into its CLOB marker through a
                        // reader.
                        StringReader reader = new StringReader(clobData);
                        cstmt.setClob(toPos, reader);
                    } else {
                        cstmt.setClob(toPos, emptyClob);
                    }
                }

                // Markers 11 and 12 are the two assignments at the end of the block, and they must
                // be registered before execute.
                cstmt.registerOutParameter(11, Types.INTEGER);
                cstmt.registerOutParameter(12, Types.CHAR);

                cstmt.execute();

                int status = cstmt.getInt(11);
                String p_response = cstmt.getString(12);

                // If 200 it is going to loop here, otherwise return with the error status and msg
                if (status != 200) {
                    retMap.put("status", status);
                    retMap.put("msg", p_response);
                    return retMap;
                }
            } 
        }

        retMap.put("status", 200);
        retMap.put("msg", "");
        return retMap;
    }

    private String buildSecRuleDelStmt() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   projectid    varchar2(60) := ?; ");
        plsqlBlock.append("   stype         number := ?; ");
        plsqlBlock.append("   status        number; ");
        plsqlBlock.append("   p_response    json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_SECRULEDEL(projectid, ");
        plsqlBlock.append("                                  stype, ");
        plsqlBlock.append("                                  status, ");
        plsqlBlock.append("                                  p_response); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_response.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Makes a single call with four markers, project id and type in and status and response out.
     * It returns both whatever the status is, so checking for 200 is left to the caller.
     */
    public HashMap<String, Object> execSecRuleDel(Connection con, String projectId, int stype) 
                                            throws SQLException, IOException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        // 1. Create stmt
        // 2. set PROJDID, STYPE
        // 3. register status and p_response
        // 4. execute
        String plsqlBlock = buildSecRuleDelStmt();

        try (CallableStatement cstmt = con.prepareCall(plsqlBlock)) {
            cstmt.setString(1, projectId);
            cstmt.setInt(2, stype);

            cstmt.registerOutParameter(3, Types.INTEGER);
            cstmt.registerOutParameter(4, Types.CHAR);
            cstmt.execute();

            int status = cstmt.getInt(3);
            String p_response = cstmt.getString(4);

            logger.fine("CEL security rule delete completed status=" + status);

            retMap.put("status", status);
            retMap.put("msg", p_response);
            return retMap;
        } 
    }

    /**
     * Calls the console procedure through JDBC call escape syntax and binds every parameter by
     * name. The order of the set calls therefore does not matter, but each name must match the
     * procedure's declared parameter. The result map has the same status and msg shape as the
     * other calls.
     */
    public HashMap<String, Object> execConsoleCel(Connection con, String projectId, int stype, int publish, String ruleStr) throws SQLException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        
        try (CallableStatement cstmt = con.prepareCall("{ call BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_CEL(?, ?, ?, ?, ?, ?) }")) {
            cstmt.setString("PROJECTID", projectId);
            cstmt.setInt("STYPE", stype);
            cstmt.setInt("PUBLISH", publish);
            cstmt.setString("RULE", ruleStr);

            cstmt.registerOutParameter("STATUS", Types.INTEGER);
            cstmt.registerOutParameter("P_RESPONSE", Types.VARCHAR);
            cstmt.execute();

            int status = cstmt.getInt("STATUS");
            String p_response = cstmt.getString("P_RESPONSE");

            // Only the status is logged; the response text goes back in the map.
            logger.fine("CEL console rule operation completed status=" + status);

            retMap.put("status", status);
            retMap.put("msg", p_response);
            return retMap;
        } 
    } 
      
}
