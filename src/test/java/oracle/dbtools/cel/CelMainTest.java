/*
 * Tests CelMain, which parses a set of access rules and translates each allow clause into action
 * objects that carry a SQL condition text and the sources of its binds. compile returns the
 * parser's or visitors' status when it is not 200, and otherwise the map from path to action to
 * JSON. The tests check the SQL that expressions, functions and literals turn into, the status
 * codes for bad rules, and that a compiled list rule lets AuthorizationEngineJson pass a matching
 * query.
 */
package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.baas.authz.AuthorizationEngineJson;
import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.AuthorizationDecision.Status;
import oracle.dbtools.common.di.FallbackLog;

import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;

class CelMainTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Parses and translates rules for the database store (stype 1); the status, or the action objects by path. */
    @SuppressWarnings("unchecked")
    private static Object compile(String rules) throws Exception {
        CelMain cel = new CelMain();
        HashMap<String, Object> parsed = cel.runParser(rules);
        // A failed parse returns early with its status, so the visitors never see a broken tree;
        // callers compare the boxed Integer with an int or test for a Map.
        if ((Integer) parsed.get("status") != 200) {
            return parsed.get("status");
        }
        HashMap<String, Object> visited = cel.runVisitors((ParseTree) parsed.get("tree"), 1, false, false, FallbackLog.log());
        return (Integer) visited.get("status") != 200 ? visited.get("status")
                : (Map<String, Map<String, String>>) visited.get("path2actionObj");
    }

    @SuppressWarnings("unchecked")
    private static JsonNode action(String rules, String path, String action) throws Exception {
        // Assumes the rules compile. A status instead of the map would fail the cast, and the
        // match path variable appears in the key as _docId.
        return JSON.readTree(((Map<String, Map<String, String>>) compile(rules)).get(path).get(action));
    }

    @Test
    void compiledListRuleDecidesQueries() throws Exception {
        JsonNode rule = action("rules_version = '2';\n"
                + "service cloud.firestore {\n"
                + "  match /users/{userId} {\n"
                + "    allow read, list: if resource.data.owner == request.auth.uid && resource.data.status in ['a', 'b'];\n"
                + "  }\n"
                + "}\n", "/users/_docId", "list_baas");
        // resource.data.owner and request.auth.uid become binds :1 and :2, and the in list becomes
        // an in_obaas call whose list literal doubles its single quotes.
        assertEquals(":1 = :2 AND BAASSYS.DBMS_BAAS.in_obaas(:3, '[''a'',''b'']')", rule.get("conditions").asText());

        // No document is ever found, so the decision can rest only on the query's conditions and
        // the auth data.
        DataSource noDocuments = new DataSource() {
            @Override
            public JsonNode get(String path) {
                return null;
            }

            @Override
            public boolean exists(String path) {
                return false;
            }
        };
        // The query asks for users whose owner is u1 and whose status is b. With auth uid u1 both
        // parts of the rule hold, so the result is PASS.
        JsonNode query = JSON.readTree("{\"path\": [\"users\"], \"conditions\": [{\"field\": \"owner\", \"op\": \"==\", "
                + "\"value\": \"u1\"}, {\"field\": \"status\", \"op\": \"==\", \"value\": \"b\"}]}");
        Status status = new AuthorizationEngineJson(noDocuments, FallbackLog.log())
                .authorize(query, JSON.createArrayNode().add(rule), JSON.readTree("{\"auth\": {\"uid\": \"u1\"}}")).status();
        assertEquals(Status.PASS, status);
    }

    @Test
    void rejectsBadRules() throws Exception {
        String match = "service cloud.firestore { match /a/{id} { allow %s: if %s; } }";
        // An unfinished comparison and the unknown action erase both give 401. The regex (a+)+,
        // whose group is repeated by a second quantifier, is refused with 400.
        assertEquals(401, compile(String.format(match, "read", "request.auth.uid ==")));
        assertEquals(401, compile(String.format(match, "erase", "true")));
        assertEquals(400, compile(String.format(match, "read", "request.auth.token.email.matches('(a+)+$')")));
        // a class nested in a class ends with the outer one, so only the last + quantifies
        String email = "request.auth.token.email.matches('[[a-z]+.-]+@example[.]com$')";
        assertTrue(compile(String.format(match, "read", email)) instanceof Map);
    }

    @Test
    void bindsOnlyWholeNamesOutsideLiterals() throws Exception {
        // a parameter uid must not rewrite request.auth.uid inside the function body
        JsonNode isMe = action("service cloud.firestore { match /notes/{noteId} {"
                + " function isMe(uid) { return request.auth.uid == uid; }"
                + " allow list: if isMe(resource.data.owner); } }", "/notes/_docId", "list_baas");
        // The argument resource.data.owner and request.auth.uid each become a bind, and type lists
        // their sources in bind order.
        assertEquals(":1 = :2", isMe.get("conditions").asText());
        assertEquals("[\"request\",\"resource.data\"]", isMe.get("type").toString());
        // a path variable d must not bind inside add_obaas or the literal 'kd'; 'request' stays a literal
        JsonNode docs = action("service cloud.firestore { match /docs/{d} {"
                + " allow list: if resource.data.x + 1 == 2 && d == 'kd' && resource.data.kind == 'request'; } }",
                "/docs/_docId", "list_baas");
        // :1 is resource.data.x, :2 the path variable d and :3 resource.data.kind; the text after
        // each bind stays as written.
        assertEquals("BAASSYS.DBMS_BAAS.add_obaas(:1, 1) = 2 AND :2 = 'kd' AND :3 = 'request'",
                docs.get("conditions").asText());
        // the SQL functions written for CEL functions are no identifiers to bind
        JsonNode create = action("service cloud.firestore { match /docs/{d} { allow create: if"
                + " request.resource.data.tags.hasAny(['a']) && request.resource.data.name.lower() == 'x'; } }",
                "/docs/_docId", "create_baas");
        // hasAny becomes has_obaas with its list as a quoted literal plus the function name, and
        // lower() becomes SQL lower around the bind.
        assertEquals("BAASSYS.DBMS_BAAS.has_obaas(:1,'[''a'']','hasAny') AND lower(:2) = 'x'",
                create.get("conditions").asText());
    }

    @Test
    void translatesFunctionBodiesAndCallResults() throws Exception {
        // an inlined body keeps its own precedence inside a conjunction
        JsonNode either = action("service cloud.firestore { match /docs/{d} {"
                + " function isXorY(v) { return v == 'x' || v == 'y'; }"
                + " allow list: if isXorY(resource.data.k) && request.auth.uid != null; } }", "/docs/_docId", "list_baas");
        // The body's OR is parenthesised, since SQL binds AND tighter than OR. The parameter v,
        // used twice, yields two binds, :1 and :2, and != null becomes IS NOT null.
        assertEquals("(:1 = 'x' OR :2 = 'y') AND :3 IS NOT null", either.get("conditions").asText());
        // a member call on a function's result takes the translated call
        JsonNode size = action("service cloud.firestore { match /docs/{d} {"
                + " allow list: if string(resource.data.k).size() == 3; } }", "/docs/_docId", "list_baas");
        // string() becomes to_char, and size() on its result wraps that call in size_obaas.
        assertEquals("BAASSYS.DBMS_BAAS.size_obaas(to_char(:1)) = 3", size.get("conditions").asText());
        // a timestamp member of a constructor kept as written takes its argument as one literal
        JsonNode year = action("service cloud.firestore { match /docs/{d} {"
                + " allow list: if Timestamp(/a/b).year() == 2024; } }", "/docs/_docId", "list_baas");
        assertEquals("BAASSYS.DBMS_BAAS.timestamp_obaas('/a/b', 'year') = 2024", year.get("conditions").asText());
    }
}
