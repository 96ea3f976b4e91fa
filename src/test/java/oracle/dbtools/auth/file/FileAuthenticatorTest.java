/*
 * Writes settings.xml and a credentials file into a JUnit temp folder, then builds one
 * ApplicationContext from every type AuthModule lists, reading configuration from that folder.
 * Each test signs in through the Authenticators service with a synthetic Basic-auth request and
 * checks the status. The first test also maps the result to a RoleBasedPrincipal and checks
 * privileges. The folder and the context are static, so the credentials file and any per-user
 * failure counts are shared by all tests; the tests that rewrite the file keep an admin line in
 * it.
 */
package oracle.dbtools.auth.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * The credentials file users, signed in through the authenticators of a context built over a
 * configuration folder ({@code security.credentials.attempts} 2 there), and the built-in privileges
 * their roles grant.
 */
class FileAuthenticatorTest {
    @TempDir
    static Path conf;
    private static ApplicationContext app;

    @BeforeAll
    static void start() throws Exception {
        // The global folder must exist before settings.xml is opened for writing.
        Files.createDirectories(conf.resolve("global"));
        final Properties settings = new Properties();
        settings.setProperty("security.credentials.attempts", "2");
        settings.setProperty("security.credentials.lock.time", "1h");
        try (OutputStream out = Files.newOutputStream(conf.resolve("global/settings.xml"))) {
            settings.storeToXML(out, null);
        }
        // One line per user as name;hash;roles, with roles separated by commas; admin gets two
        // roles.
        credentials("admin;" + hash("secret") + ";System Administrator, SQL Developer\n");
        final List<Class<?>> types = new ArrayList<>();
        for (final TypeReflection<?> type : new AuthModule().types()) {
            types.add(type.type());
        }
        // Built over a folder configuration, and the later tests rely on rewrites of the
        // credentials file being picked up from disk.
        app = WebApplicationEntryPoint.builder(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), conf))
                .types(types)
                .build();
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @Test
    void validUserGetsRolesAndPrivileges() {
        final AuthenticationResult result = authenticate("admin", "secret");
        assertEquals(AuthenticationStatus.VALID, result.status());
        final RoleBasedPrincipal principal = app.services().acquire(RoleBasedPrincipals.class).principal(result);
        assertEquals("admin", principal.getName());
        assertTrue(principal.isUserInRole("SQL Developer"));

        final PrivilegeConstraints privileges = app.services().acquire(PrivilegeConstraints.class);
        final AuthorizationConstraint configurations = privileges.constraint(BuiltInPrivileges.CONFIGURATIONS);
        assertTrue(configurations.authorized(principal));
        // With System Administrator removed and only SQL Developer left, CONFIGURATIONS is denied,
        // so here that grant rests on the administrator role.
        assertFalse(configurations.authorized(principal.modify().clear().add("SQL Developer").build()));
        // A null principal is denied, while AUTHENTICATED below holds even for a principal with no
        // roles.
        assertFalse(configurations.authorized(null));
        assertTrue(privileges.constraint(BuiltInPrivileges.AUTHENTICATED).authorized(principal.modify().clear().build()));
        // An unknown privilege name yields a constraint that denies, not an exception.
        assertFalse(privileges.constraint("no.such.Privilege").authorized(principal));
    }

    @Test
    void unknownUserIsLeftToOtherAuthenticators() {
        // A user absent from the file gives UNKNOWN rather than INVALID, leaving the request to
        // other authenticators.
        assertEquals(AuthenticationStatus.UNKNOWN, authenticate("nobody", "secret").status());
    }

    @Test
    void userIsLockedOutAfterMaxAttempts() throws Exception {
        // The empty field after the last semicolon gives the locked user no roles; admin keeps
        // System Administrator only.
        credentials("admin;" + hash("secret") + ";System Administrator\nlocked;" + hash("right") + ";\n");
        // With attempts set to 2, the first wrong password counts 1 and the second reaches the
        // limit; both calls are INVALID.
        assertEquals(AuthenticationStatus.INVALID, authenticate("locked", "wrong").status());
        assertEquals(AuthenticationStatus.INVALID, authenticate("locked", "wrong").status());
        // the right password no longer helps while the lock lasts
        assertEquals(AuthenticationStatus.NOT_AUTHORIZED, authenticate("locked", "right").status());
        // other users are not affected
        assertEquals(AuthenticationStatus.VALID, authenticate("admin", "secret").status());
    }

    @Test
    void successResetsFailedAttempts() throws Exception {
        // Wrong (count 1), right (valid, count reset), wrong (count 1), right. Without the reset,
        // the third call would reach 2 and the fourth would be refused.
        credentials("admin;" + hash("secret") + ";System Administrator\nforgetful;" + hash("right") + ";\n");
        assertEquals(AuthenticationStatus.INVALID, authenticate("forgetful", "wrong").status());
        assertEquals(AuthenticationStatus.VALID, authenticate("forgetful", "right").status());
        assertEquals(AuthenticationStatus.INVALID, authenticate("forgetful", "wrong").status());
        assertEquals(AuthenticationStatus.VALID, authenticate("forgetful", "right").status());
    }

    private static AuthenticationResult authenticate(final String user, final String password) {
        // Basic credentials are the Base64 of "user:password" in UTF-8.
        final String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // A GET with an empty body and one header given as a name/value pair; the same request
        // backs the HttpBasicAuthentication.
        final SyntheticRequest request = new SyntheticRequest("GET", URI.create("http://localhost/ords/"), "/",
                InputStream.nullInputStream(), "Authorization", "Basic " + basic);
        return app.services().acquire(Authenticators.class).authenticate(new HttpBasicAuthentication(request), request);
    }

    /**
     * Writes the credentials file; its modification time moves on so the change is seen.
     */
    private static void credentials(final String text) throws IOException {
        final Path file = conf.resolve("global/credentials");
        // Null on the first write, when there is no earlier time to move past.
        final FileTime before = Files.exists(file) ? Files.getLastModifiedTime(file) : null;
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        if (before != null) {
            // Setting the time 1000 ms past the old value makes a rewrite within the same
            // timestamp granularity still look newer.
            Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 1000));
        }
    }

    private static String hash(final String password) throws Exception {
        // A fixed 16-byte salt keeps hashes repeatable. The string is scheme, iterations, Base64
        // salt and Base64 key separated by $, with 1000 iterations and a 256-bit (32-byte) key.
        final byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        return "pbkdf2-sha256$1000$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(key);
    }
}
