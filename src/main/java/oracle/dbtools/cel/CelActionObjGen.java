/*
 * Turns the CEL condition stored for each path and action into the compact JSON action objects
 * that CelDAO writes out. genPath2ActionObj walks the path-to-action-to-condition map it shares
 * with Utility and runs parseCondition on every condition. It then rewrites the path and passes
 * the per-action results to createWriteObj, which serializes each through serializeActionObject.
 * parseCondition chains Utility rewrite passes over the condition, and all of them share two lists
 * of type and field entries.
 */
package oracle.dbtools.cel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.dbtools.plugin.api.logging.Log;

public class CelActionObjGen {
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Writes each action object on one line, with ": " after field names, ", " between entries and
     * a bare comma inside arrays, so the literal true condition serializes as {"conditions": "1 =
     * 1", "type": [], "field": []}.
     */
    private static final ObjectWriter ACTION_WRITER = JSON_MAPPER.writer(new ActionObjectPrettyPrinter());

    private final HashMap<String, HashMap<String, String>> path2Action2Condition;
    private final HashMap<String, ArrayList<Object>> usrFuncDict;
    private final Utility util;
    private final Log logger;
    
    public CelActionObjGen(Utility util, Log logger) {
        this.util = util;
        this.path2Action2Condition = util.path2Action2Condition;     
        this.usrFuncDict = util.usrFuncDict;
        this.logger = logger;
    }
    /**
     * Builds one entry per source path, keyed by the rewritten path, whose value maps
     * "<action>_baas" to the serialized action object. Output order follows HashMap iteration, and
     * if two source paths rewrite to the same string the later put replaces the earlier entry.
     */
    public HashMap<String, HashMap<String, String>> genPath2ActionObj(Log logger)
            throws SQLException {
        HashMap<String, HashMap<String, String>> path2ActionObj = new HashMap<String, HashMap<String, String>>();

        for (String path : path2Action2Condition.keySet()) {
            HashMap<String, String> action2Condition = path2Action2Condition.get(path);
            HashMap<String, Object> writeObjTmp= new HashMap<String, Object>();
            HashMap<String, String> writeObj = new HashMap<String, String>();
            for (String action : action2Condition.keySet()) {
                String condition = action2Condition.get(action);
                Object parsedCond = parseCondition(condition, path, logger);
                // The "_baas" suffix yields read_baas, write_baas and the other keys that CelDAO
                // looks up when building inserts and procedure calls.
                writeObjTmp.put(action+"_baas", parsedCond);
            }
            // PATH needs to be treated special
            path = util.modifyPathWhenWildCardShow(path);
            path = util.modifyPathWhenWildCardShow_2(path);
            writeObj = createWriteObj(writeObjTmp);
            path2ActionObj.put(path, writeObj);
        }

        return path2ActionObj;
    }

    /**
     * Collects every start index of target in input, overlapping ones included, because the search
     * resumes one character after each hit; for input "aaa" and target "aa" it returns [0, 1].
     */
    private ArrayList<Integer> findAllMatchedIndexes(String input, String target) {
        ArrayList<Integer> ret_list = new ArrayList<Integer>();
        int index = input.indexOf(target);
        while (index != -1) {
            ret_list.add(index);
            index = input.indexOf(target, index + 1);
        }
        return ret_list;
    }

    /**
     * Returns a map with keys condition, type and field, the names serializeActionObject reads.
     * The exact texts true and false short-circuit to always-true and always-false SQL predicates
     * with empty lists. Any other text, which must not be null, goes through the passes below in
     * order, each taking the previous pass's output.
     */
    private Object parseCondition(String condition, String path, Log logger) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (condition.equals("true")) {
            map.put("condition", "1 = 1");
            map.put("type", new ArrayList<String>());
            map.put("field", new ArrayList<String>());
            return map;
        } else if (condition.equals("false")) {
            map.put("condition", "1 != 1");
            map.put("type", new ArrayList<String>());
            map.put("field", new ArrayList<String>());
            return map;
        }

        // To mark down the mapping between each ? and its value (Type + field name)
        ArrayList<String> type_list_org = new ArrayList<String>();
        ArrayList<String> field_list_org = new ArrayList<String>();

        logger.finer("CEL action condition parsing started");
        logger.finer("typeCount=" + type_list_org.size());
        logger.finer("fieldCount=" + field_list_org.size());

        // first exists, subject.post.comments.exists(c, c.hidden == false)
        condition = util.createBindVarsByMacros(path, condition, type_list_org, field_list_org, "exists");
        logger.finer("CEL action condition macros exists pass completed");
        logger.finer("typeCount=" + type_list_org.size());
        logger.finer("fieldCount=" + field_list_org.size());

        // then get (get can be inside exists, which needs to be excluded from process in get macro flow)
        condition = util.createBindVarsByMacros(path, condition, type_list_org, field_list_org, "get");
        logger.finer("CEL action condition macros get pass completed");
        logger.finer("typeCount=" + type_list_org.size());
        logger.finer("fieldCount=" + field_list_org.size());

        // Input Object check: req
        condition = util.createBindVarsByInputObjs(condition, type_list_org, field_list_org);
        logger.finer("CEL action condition input object pass completed");
        logger.finer("typeCount=" + type_list_org.size());
        logger.finer("fieldCount=" + field_list_org.size());

        // then time stamp
        condition = util.wrapTimestampBindVars(condition, type_list_org, field_list_org);
        logger.finer("CEL action condition timestamp pass completed");

        // then general and remaining path check
        condition = util.createBindVarsByPathPerExpr(path, condition, type_list_org, field_list_org, false);
        logger.finer("CEL action condition path pass completed");
        logger.finer("typeCount=" + type_list_org.size());
        logger.finer("fieldCount=" + field_list_org.size());

        // final check: wrap entire expr
        if (condition.contains("BAASSYS.DBMS_BAAS.")) {
            condition = util.createBindVarsFinal(condition, type_list_org, field_list_org);
        } 

        ArrayList<String> type_list_new;
        ArrayList<String> field_list_new;
        // With zero or one entry there is nothing to reorder, so the original lists are kept; with
        // two or more, reorderPlaceNum fills fresh lists and returns the adjusted condition.
        if (type_list_org.size() > 1) {
            type_list_new = new ArrayList<String>();
            field_list_new = new ArrayList<String>();
            // put type / field into the front end one-by-one according to the sequence in the condition
            condition = util.reorderPlaceNum(condition, type_list_org, field_list_org, type_list_new, field_list_new);
        } else {
            type_list_new = type_list_org;
            field_list_new = field_list_org;
        }

        map.put("condition", condition);
        map.put("type", type_list_new);
        map.put("field", field_list_new);

        return map;
    }

    /**
     * A "path" key is copied as a plain string; every other value must be the HashMap built by
     * parseCondition, or the cast throws ClassCastException.
     */
    private HashMap<String, String> createWriteObj(HashMap<String, Object> writeObjTmp) {
        HashMap<String, String> writeObj = new HashMap<String, String>();
        for (String key : writeObjTmp.keySet()) {
            Object val_o = writeObjTmp.get(key);
            if (key.equals("path")) {
                String val_s = (String)val_o;
                writeObj.put(key, val_s);
            } else {
                // for each action, its value is in type of hashmap
                HashMap<String, Object> val_m = (HashMap<String, Object>)val_o;
                writeObj.put(key, serializeActionObject(val_m));
            }
        }

        return writeObj;
    }

    /**
     * The condition goes out under the key "conditions", plural, while type and field keep their
     * names; a serialization failure is rethrown unchecked as IllegalArgumentException.
     */
    private String serializeActionObject(HashMap<String, Object> val_m) {
        ObjectNode object = JSON_MAPPER.createObjectNode();
        object.put("conditions", (String)val_m.get("condition"));
        object.set("type", serializeTokenList((ArrayList<String>)val_m.get("type")));
        object.set("field", serializeTokenList((ArrayList<String>)val_m.get("field")));

        try {
            return ACTION_WRITER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to serialize CEL action object", e);
        }
    }

    /**
     * Keeps list order; a value whose unquoted text is a JSON array is embedded as a real array,
     * so the SQL literal '["a","b"]' becomes the array ["a","b"], while abc is added as the string
     * "abc".
     */
    private ArrayNode serializeTokenList(ArrayList<String> values) {
        ArrayNode array = JSON_MAPPER.createArrayNode();
        for (String value : values) {
            JsonNode pathToken = tryParsePathToken(value);
            if (pathToken != null) {
                array.add(pathToken);
            } else {
                array.add(value);
            }
        }
        return array;
    }

    /**
     * Returns null, meaning keep the raw string, when the stripped token is null, is not wrapped
     * in square brackets, fails to parse, or parses to something other than an array.
     */
    private JsonNode tryParsePathToken(String value) {
        String token = stripSqlStringToken(value);
        if (token == null || !token.startsWith("[") || !token.endsWith("]")) {
            return null;
        }
        try {
            JsonNode parsed = JSON_MAPPER.readTree(token);
            return parsed.isArray() ? parsed : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Removes one layer of SQL quoting: doubled quotes at both ends lose two characters each side,
     * single quotes lose one, and inner '' pairs become '. For 'it''s' the result is it's; the
     * two-character value '' gives the empty string.
     */
    private String stripSqlStringToken(String value) {
        if (value == null) {
            return null;
        }
        int n = value.length();
        if (n >= 4 && value.charAt(0) == '\'' && value.charAt(1) == '\''
                && value.charAt(n - 2) == '\'' && value.charAt(n - 1) == '\'') {
            return value.substring(2, n - 2).replace("''", "'");
        }
        if (n >= 2 && value.charAt(0) == '\'' && value.charAt(n - 1) == '\'') {
            return value.substring(1, n - 1).replace("''", "'");
        }
        return value;
    }

    private static final class ActionObjectPrettyPrinter extends MinimalPrettyPrinter {
        private static final long serialVersionUID = 1L;

        @Override
        public void writeObjectFieldValueSeparator(JsonGenerator g) throws IOException {
            g.writeRaw(": ");
        }

        @Override
        public void writeObjectEntrySeparator(JsonGenerator g) throws IOException {
            g.writeRaw(", ");
        }

        @Override
        public void writeArrayValueSeparator(JsonGenerator g) throws IOException {
            g.writeRaw(",");
        }
    }

}
