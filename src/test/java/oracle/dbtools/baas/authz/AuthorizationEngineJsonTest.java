/*
 * Feeds the JSON authorization engine one stored rule at a time and checks its decision for a list
 * query. Each rule is in compiled form: a SQL-like conditions string whose :n placeholders are
 * described by parallel type and field arrays. decide wraps the rule in a one-element array and
 * parses the query and the optional auth. documents supplies a DataSource built from a set of
 * existing paths and a map of stored JSON documents. The tests expect PASS for queries whose
 * conditions lie inside the rule, FAIL for those that reach past it, and UNSUPPORTED for the cases
 * shown.
 */
package oracle.dbtools.baas.authz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.AuthorizationDecision.Status;
import oracle.dbtools.common.di.FallbackLog;

import org.junit.jupiter.api.Test;

/**
 * Stored rules in the form the CEL compiler writes them, checked against list queries.
 */
class AuthorizationEngineJsonTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** list: if resource.data.owner == request.auth.uid && resource.data.status in ['a', 'b'] */
    private static final String OWNER_RULE = "{\"conditions\": \":1 = :2 AND BAASSYS.DBMS_BAAS.in_obaas(:3, '[''a'',''b'']')\","
            + " \"type\": [\"resource.data\",\"request\",\"resource.data\"], \"field\": [\"owner\",\"auth.uid\",\"status\"]}";

    /** list: if exists(/users/$(request.auth.uid)) || get(/users/$(request.auth.uid)).data.role == 'admin' */
    private static final String DATA_RULE = "{\"conditions\": \"BAASSYS.DBMS_BAAS.exists_obaas(:1) OR (BAASSYS.DBMS_BAAS.get_obj("
            + "BAASSYS.DBMS_BAAS.get_obj(BAASSYS.DBMS_BAAS.get_obaas(:2), :3), :4) = 'admin')\","
            + " \"type\": [[\"\",\"request\"],[\"\",\"request\"],\"\",\"\"], \"field\": [[\"users\",\"auth.uid\"],[\"users\",\"auth.uid\"],\"data\",\"role\"]}";

    /**
     * A null auth, meaning no sign-in, reaches the engine as a null node; only the decision's
     * status is returned.
     */
    private static Status decide(DataSource data, String rule, String query, String auth) throws Exception {
        ArrayNode rules = JSON.createArrayNode().add(JSON.readTree(rule));
        return new AuthorizationEngineJson(data, FallbackLog.log())
                .authorize(JSON.readTree(query), rules, auth == null ? null : JSON.readTree(auth)).status();
    }

    /**
     * get answers from the map alone and exists from the set alone, so a document can be readable
     * without existing and the reverse; a stored value that is not JSON surfaces as
     * IllegalStateException.
     */
    private static DataSource documents(Set<String> existing, Map<String, String> stored) {
        return new DataSource() {
            @Override
            public JsonNode get(String path) {
                try {
                    return stored.containsKey(path) ? JSON.readTree(stored.get(path)) : null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean exists(String path) {
                return existing.contains(path);
            }
        };
    }

    @Test
    void passesOnlyQueriesInsideTheRule() throws Exception {
        DataSource none = documents(Set.of(), Map.of());
        String u1 = "{\"auth\": {\"uid\": \"u1\"}}";
        // The query asks for owner u1 and status a only, which the rule's owner = uid and status
        // in ('a','b') both cover.
        String inside = "{\"path\": [\"users\"], \"conditions\": [{\"field\": \"owner\", \"op\": \"==\", \"value\": \"u1\"},"
                + " {\"field\": \"status\", \"op\": \"in\", \"value\": [\"a\"]}]}";
        assertEquals(Status.PASS, decide(none, OWNER_RULE, inside, u1));
        // another user's documents, a wider status set, no status at all, no sign-in
        assertEquals(Status.FAIL, decide(none, OWNER_RULE, inside, "{\"auth\": {\"uid\": \"u2\"}}"));
        // Adding c widens the status set past a and b, and the next query leaves status
        // unconstrained; both fail the rule's status condition.
        assertEquals(Status.FAIL, decide(none, OWNER_RULE, inside.replace("[\"a\"]", "[\"a\",\"c\"]"), u1));
        assertEquals(Status.FAIL, decide(none, OWNER_RULE,
                "{\"path\": [\"users\"], \"conditions\": [{\"field\": \"owner\", \"op\": \"==\", \"value\": \"u1\"}]}", u1));
        // With no auth there is no uid to compare, and the result is FAIL.
        assertEquals(Status.FAIL, decide(none, OWNER_RULE, inside, null));
    }

    @Test
    void readsDocumentsForExistsAndGet() throws Exception {
        // The query path never names u1; the rule's document checks build users/ plus the caller's
        // uid, here users/u1.
        String query = "{\"path\": [\"users\", \"u1\", \"posts\"]}";
        String u1 = "{\"auth\": {\"uid\": \"u1\"}}";
        // exists on users/u1 alone passes; the second case passes through get with role admin
        // although nothing exists; role user fails both branches.
        assertEquals(Status.PASS, decide(documents(Set.of("users/u1"), Map.of()), DATA_RULE, query, u1));
        assertEquals(Status.PASS, decide(documents(Set.of(), Map.of("users/u1", "{\"data\": {\"role\": \"admin\"}}")),
                DATA_RULE, query, u1));
        assertEquals(Status.FAIL, decide(documents(Set.of(), Map.of("users/u1", "{\"data\": {\"role\": \"user\"}}")),
                DATA_RULE, query, u1));
    }

    @Test
    void leavesWhatItCannotDecideToTheDatabase() throws Exception {
        DataSource none = documents(Set.of(), Map.of());
        String query = "{\"path\": [\"users\"], \"conditions\": [{\"field\": \"age\", \"op\": \">\", \"value\": 20}]}";
        // A rule of age > 10 covers a query of age > 20, but not age > 5, which could return an
        // age such as 7.
        String rangeRule = "{\"conditions\": \":1 > 10\", \"type\": [\"resource.data\"], \"field\": [\"age\"]}";
        assertEquals(Status.PASS, decide(none, rangeRule, query, null));
        assertEquals(Status.FAIL, decide(none, rangeRule, query.replace(": 20", ": 5"), null));
        // NOT is outside the rule grammar; "like" is no query operator; 33 branches pass the DNF cap
        assertEquals(Status.UNSUPPORTED, decide(none, rangeRule.replace(":1 > 10", "NOT (:1 > 10)"), query, null));
        assertEquals(Status.UNSUPPORTED, decide(none, rangeRule, query.replace("\">\"", "\"like\""), null));
        // The first comparison plus 32 repeats makes 1 + 32 = 33 OR branches.
        String wide = ":1 > 10" + " OR :1 > 10".repeat(32);
        assertEquals(Status.UNSUPPORTED, decide(none, rangeRule.replace(":1 > 10", wide), query, null));
        // a rule constraining more resource fields than the engine compares
        String sixFields = "{\"conditions\": \":1 > 10 AND :2 > 10 AND :3 > 10 AND :4 > 10 AND :5 > 10 AND :6 > 10\","
                + " \"type\": [\"resource.data\",\"resource.data\",\"resource.data\",\"resource.data\",\"resource.data\","
                + "\"resource.data\"], \"field\": [\"age\",\"b\",\"c\",\"d\",\"e\",\"f\"]}";
        // Six conditions on six distinct fields give UNSUPPORTED, although the query's age > 20
        // meets the one on age.
        assertEquals(Status.UNSUPPORTED, decide(none, sixFields, query, null));
    }
}
