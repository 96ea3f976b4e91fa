package oracle.dbtools.common.credentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Users read from a credentials file. Each line is {@code user;hash;role1,role2,...}; lines
 * starting with {@code #} are comments, and a user named twice takes the later line. The hash is
 * {@code pbkdf2-sha256$<iterations>$<salt>$<key>} with the salt and the key (of 256 bits) in
 * base64: PBKDF2 with HMAC-SHA256 over the password's characters.
 */
public final class FileCredentialsStore {

    private static final String HASH_SCHEME = "pbkdf2-sha256";
    private static final int KEY_BITS = 256;

    private FileCredentialsStore() {
    }

    /**
     * @param name the name of the realm
     * @param file the credentials file
     * @return the users of the file; none when the file does not exist
     * @throws UncheckedIOException when the file cannot be read
     */
    public static Realm realm(final String name, final Path file) {
        final Map<String, FileUser> users = read(file);
        return new Realm() {
            @Override
            public User user(final String user) {
                return users.get(user);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static Map<String, FileUser> read(final Path file) {
        final Map<String, FileUser> users = new HashMap<>();
        if (file == null || !Files.exists(file)) {
            return users;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().startsWith("#")) {
                    continue;
                }
                final String[] parts = line.split(";");
                if (parts.length < 2) {
                    continue;
                }
                final Set<String> roles = new HashSet<>();
                if (parts.length > 2) {
                    for (final String role : parts[2].split(",")) {
                        roles.add(role.trim());
                    }
                }
                users.put(parts[0], new FileUser(parts[1], roles));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return users;
    }

    /**
     * A user of the file.
     */
    private static final class FileUser implements User {
        private final String hash;
        private final Set<String> roles;

        FileUser(final String hash, final Set<String> roles) {
            this.hash = hash;
            this.roles = roles;
        }

        @Override
        public boolean validate(final TextSecret password) {
            final String[] parts = hash.split("\\$");
            if (password == null || parts.length != 4 || !HASH_SCHEME.equals(parts[0])) {
                return false;
            }
            final char[] text = SecretsUtil.toChar(password);
            final PBEKeySpec spec;
            try {
                spec = new PBEKeySpec(text, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]), KEY_BITS);
            } catch (IllegalArgumentException e) {
                return false;
            } finally {
                SecretsUtil.erase(text);
            }
            try {
                final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                final byte[] expected = Base64.getDecoder().decode(parts[3]);
                final boolean valid = MessageDigest.isEqual(key, expected);
                Arrays.fill(key, (byte) 0);
                return valid;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return false;
            } finally {
                spec.clearPassword();
            }
        }

        @Override
        public boolean isInRole(final String role) {
            return roles.contains(role);
        }
    }
}
