/*
 * Checks that FileCredentialsStore reads a credentials file whose lines hold a user name, a
 * PBKDF2-SHA256 hash and a comma-separated role list. It also checks that the resulting User
 * checks a password and roles against that line. The hash is derived here with the same iteration
 * count and salt that the line records.
 */
package oracle.dbtools.common.credentials;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.SecretsUtil;

/**
 * The shutdown endpoint checks Basic credentials against the credentials file.
 */
class FileCredentialsStoreTest {

    @Test
    void validatesPasswordAndRoleOfAFileUser(@TempDir final Path dir) throws Exception {
        final byte[] salt = "0123456789abcdef".getBytes("US-ASCII");
        // 1000 iterations and a 256-bit key must match the "pbkdf2-sha256$1000$" prefix written
        // into the file.
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 1000, 256)).getEncoded();
        final Path file = dir.resolve("credentials");
        // The fields are separated by ';'. The hash part is scheme$iterations$base64 salt$base64
        // key. The leading "# users" line is not read as a user.
        Files.writeString(file, "# users\nadmin;pbkdf2-sha256$1000$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(key) + ";Listener Administrator, SQL Developer\n");
        final User admin = FileCredentialsStore.realm("Manager", file).user("admin");
        assertTrue(admin.validate(SecretsUtil.toTextSecret("pw".toCharArray(), false)));
        assertFalse(admin.validate(SecretsUtil.toTextSecret("px".toCharArray(), false)));
        // The role list is split at ", ", so "SQL Developer" matches without a leading space.
        assertTrue(admin.isInRole("SQL Developer"));
        assertFalse(admin.isInRole("Other"));
        assertNull(FileCredentialsStore.realm("Manager", file).user("nobody"));
    }
}
