/*
 * Checks that BAASAuthCredentialsMap stores social sign-in state as ciphertext rows and returns it
 * only to the project named inside the state. It also checks that the state is no longer returned
 * once its row is more than five minutes old. The test builds the schema by running the install
 * script on one connection, then hands that same connection and a CryptoAgent to the map. That way
 * the map and the test's own Statement read and write the same table.
 */
package oracle.dbtools.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * Login state of the social sign-in flows, kept encrypted in table baas_social_states of the
 * database stand-in, created by the fusabase install script.
 */
class BAASAuthCredentialsMapTest {

    @Test
    void stateIsKeptEncryptedPerProjectForFiveMinutes() throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL("jdbc:oracle:thin:@//localhost:1521/socialstates");
        dataSource.setUser("baas");
        dataSource.setPassword("baas");
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement();
                InputStream install = getClass().getClassLoader().getResourceAsStream("oracle/dbtools/baas/install/install.sql")) {
            // Line comments are stripped before splitting on semicolons, so a semicolon inside a
            // comment cannot cut a statement in two. Blank pieces, such as the text after the last
            // semicolon, are skipped.
            for (String ddl : new String(install.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";")) {
                if (!ddl.isBlank()) {
                    stmt.execute(ddl);
                }
            }
            CryptoAgent crypto = new CryptoAgent(SecretsUtil.toTextSecret("key-1".toCharArray(), false), SecureEntropy.getInstance());
            BAASAuthCredentialsMap states = new BAASAuthCredentialsMap(conn, FallbackLog.log(), crypto);

            String state = "{\"projectId\":\"p1\",\"method\":\"google\",\"nonce\":\"n-123\",\"linkProvider\":0}";
            states.put("s1", state);
            assertEquals(state, states.get("s1", "p1"));
            // The stored JSON names projectId p1, so a lookup for project p2 gets null rather than
            // the state.
            assertNull(states.get("s1", "p2"));
            try (ResultSet rs = stmt.executeQuery("select data from baas_social_states where session_id = 's1'")) {
                rs.next();
                // The raw column is read past the map to show that the nonce is not stored in
                // readable form.
                assertFalse(rs.getString(1).contains("n-123"));
            }
            // A state without a projectId is refused when it is put, not when it is read.
            assertThrows(IllegalArgumentException.class, () -> states.put("s2", "{\"method\":\"google\"}"));

            // Moving the creation time back six minutes puts the row past the five-minute
            // lifetime, so even the lookup without a project returns null.
            stmt.execute("update baas_social_states set created = created - interval '6' minute");
            assertNull(states.get("s1"));
            // A fresh row is used here so that the null result below comes from remove and not
            // from expiry.
            states.put("s3", state);
            states.remove("s3");
            assertNull(states.get("s3", "p1"));
        }
    }
}
