/*
 * Loads the install script into a private H2 database, stores one compiled list rule for the
 * /notes/_docId path, and checks that the evaluator allows a list query matching the rule's owner
 * condition and denies the others. The evaluator is given the open connection, so it reads the
 * rule from the same in-memory database the script filled.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.dbtools.common.di.FallbackLog;

import org.junit.jupiter.api.Test;

/**
 * The rule evaluator reads the compiled list rules that match the request path from the table the
 * install script creates.
 */
class BAASRuleEvaluatorTest {

    @Test
    void evaluatesStoredListRules() throws Exception {
        // Without DB_CLOSE_DELAY this in-memory database lives only as long as this connection,
        // which the try block holds open for the whole test.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:baasrules;MODE=Oracle");
             Statement stmt = conn.createStatement();
             InputStream script = getClass().getClassLoader().getResourceAsStream("oracle/dbtools/baas/install/install.sql")) {
            // Line comments are stripped before the split on semicolons, so a semicolon inside a
            // comment cannot cut a statement; pieces left blank by the split are skipped.
            for (String sql : new String(script.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
            try (PreparedStatement insert = conn.prepareStatement(
                    "insert into BAASSYS.USER_BAAS_SECURITYRULES (SERVICE, PATH, RLIST) values (1, ?, ?)")) {
                insert.setString(1, "/notes/_docId");
                // The rule compares :1 with :2, and the type and field arrays give each
                // placeholder its source in order: :1 is resource.data owner, :2 is request
                // auth.uid.
                insert.setString(2, "{\"conditions\": \":1 = :2\", \"type\": [\"resource.data\",\"request\"],"
                        + " \"field\": [\"owner\",\"auth.uid\"]}");
                insert.execute();
            }
            BAASRuleEvaluator evaluator = new BAASRuleEvaluator(conn, FallbackLog.log());
            String mine = "{\"path\": [\"notes\"], \"conditions\": [{\"field\": \"owner\", \"op\": \"==\", \"value\": \"u1\"}]}";
            String auth = "{\"auth\": {\"uid\": \"u1\"}}";
            // Owner u1 equals the caller's uid u1, so the result is 1; after the replace the owner
            // is u2, the rule fails and the result is -1.
            assertEquals(1, evaluator.evaluate(mine, auth));
            assertEquals(-1, evaluator.evaluate(mine.replace("u1", "u2"), auth));
            // no rule for the path, and a query that is not JSON, are denied
            assertEquals(-1, evaluator.evaluate("{\"path\": [\"other\"]}", auth));
            assertEquals(-1, evaluator.evaluate("{", auth));
        }
    }
}
