package oracle.dbtools.idcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.standin.IdcsStandIn;

/**
 * The IDCS console jobs' clients (domain setup, users, sign-in methods, password policy) against
 * the loopback identity domain stand-in.
 */
class IDCSConsoleTest {

    private static final String DOMAIN = "https://tenant1.identity.oraclecloud.com";
    private static final Log LOG = FallbackLog.log();
    private static IdcsStandIn idcs;
    private static JsonObject setup;

    @BeforeAll
    static void start() throws Exception {
        idcs = new IdcsStandIn("tenant1.identity.oraclecloud.com").acceptToken("caller-token");
        setup = new IDCSSetup(DOMAIN + ":443/", "caller-token", LOG)
                .setupIDCSApps("p1", "https://app/cb", "https://app/err");
    }

    @AfterAll
    static void stop() {
        idcs.close();
    }

    private static ConsoleIDCSHelper admin() {
        return new ConsoleIDCSHelper(setup.getString("adminClientId"), setup.getString("adminClientSecret"), DOMAIN, LOG,
                BAASHttpClients.defaults());
    }

    @Test
    void setupProvisionsTheProjectOnce() throws Exception {
        assertEquals("idcs", setup.getString("auth_type"));
        assertEquals(DOMAIN, setup.getString("domain_url"));
        assertEquals(2, idcs.all("Apps").size());
        assertEquals(7, idcs.all("Grants").size());
        assertEquals(List.of("UserNamePassword"), idcs.ruleEntry("LocalIDPs").getValuesAs(jakarta.json.JsonString::getString));
        assertTrue(idcs.all("SelfRegistrationProfiles").get(0).getBoolean("active"));

        IDCSSetup again = new IDCSSetup(DOMAIN, "caller-token", LOG);
        again.setupIDCSApps("p1", "https://app/cb", "https://app/err");
        assertEquals(2, idcs.all("Apps").size());
        assertEquals(1, idcs.all("SelfRegistrationProfiles").size());
        again.addCustomClaim("email_verified", "$user.emails.0.verified", IDCSSetup.CustomClaimTokenType.BOTH);
        again.makeSigningKeyPublic();
        assertTrue(idcs.all("Settings").get(0).getBoolean("signingCertPublicAccess"));

        for (String bad : new String[] { "http://tenant1.identity.oraclecloud.com", "https://identity.oraclecloud.com",
                "https://evil.example.com", "https://tenant1.identity.oraclecloud.com/x" }) {
            assertThrows(IllegalArgumentException.class, () -> new IDCSSetup(bad, "t", LOG), bad);
        }
    }

    @Test
    void usersAreManaged() throws Exception {
        ConsoleIDCSHelper helper = admin();
        JsonObject user = helper.createUser(Json.createObjectBuilder().add("first_name", "Ada").add("last_name", "Lovelace")
                .add("email", "ada@example.com").add("password", "Secret#123").build());
        String id = user.getString("UUID");
        assertEquals("false", user.getString("DISABLE"));
        assertEquals(1, helper.searchUsers(1, 10, "ada").getJsonArray("users").size());
        assertEquals(0, helper.searchUsers(1, 10, "bob").getJsonArray("users").size());

        JsonObject updated = helper.updateUser(id, Json.createObjectBuilder().add("FIRST_NAME", "Augusta")
                .add("PHONENUMBER", "555-1234").build());
        assertEquals("Augusta", updated.getString("FIRST_NAME"));
        assertEquals("555-1234", updated.getString("PHONENUMBER"));

        helper.changeAccountStatus(false, id);
        assertEquals("true", helper.getUser(id).getString("DISABLE"));
        helper.changePassword(id, "Secret#123", "Secret#456");
        assertEquals(400, assertThrows(IDCSException.class, () -> helper.changePassword(id, "wrong", "x")).getOriginalStatus());

        helper.deleteUser(id);
        assertEquals(404, assertThrows(IDCSException.class, () -> helper.getUser(id)).getOriginalStatus());
        assertThrows(IDCSException.class, () -> helper.getUser(".."));
    }

    @Test
    void signInMethodsAndPasswordPolicy() throws Exception {
        ConsoleIDCSHelper helper = admin();
        helper.updateIdentityProvider("google-idcs", "SOCIAL", Json.createObjectBuilder().add("clientId", "g-client")
                .add("clientSecret", "g-secret").add("active", 1).build());
        JsonObject google = admin().getIdentityProvider("google-idcs", "SOCIAL").getJsonObject("google");
        assertEquals("g-client", google.getString("ci"));
        assertEquals(1, google.getInt("active"));

        // the e-mail/password method is listed under "epw", the key IDCSIdpServlet reads for it
        helper.updateIdentityProvider("Username-Password", "LOCAL", Json.createObjectBuilder().add("active", 0).build());
        assertEquals(0, admin().getIdentityProvider("Username-Password", "LOCAL").getJsonObject("epw").getInt("active"));

        JsonObject policy = helper.updatePasswordPolicy(Json.createObjectBuilder().add("min_pwd_len", 10)
                .add("special_char", "yes").add("num_char", "no").build(), "PasswordPolicy");
        assertEquals(10, policy.getInt("min_pwd_len"));
        assertEquals("yes", policy.getString("special_char"));
        assertEquals("no", helper.getPasswordPolicy("PasswordPolicy").getString("num_char"));
    }
}
