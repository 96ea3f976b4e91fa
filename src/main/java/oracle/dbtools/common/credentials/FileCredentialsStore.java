package oracle.dbtools.common.credentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Users read from a credentials file. Each line is {@code user;hash;role1,role2,...}; lines
 * starting with {@code #} are comments, and a user named twice takes the later line. The hash is
 * {@code pbkdf2-sha256$<iterations>$<salt>$<key>}, checked as the file authenticator's
 * {@link oracle.dbtools.auth.file.FileUser} checks it.
 */
public final class FileCredentialsStore {

    private FileCredentialsStore() {
    }

    /**
     * @param name the name of the realm
     * @param file the credentials file
     * @return the users of the file; none when the file does not exist
     * @throws UncheckedIOException when the file cannot be read
     */
    public static Realm realm(final String name, final Path file) {
        // The file is read once, here; edits made afterwards are not seen by this realm.
        final Map<String, FileUser> users = read(file);
        return new Realm() {
            @Override
            public User user(final String user) {
                // Lookup is exact and case-sensitive; an unknown name gives null.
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
        // A null or missing path gives a realm in which every lookup returns null.
        if (file == null || !Files.exists(file)) {
            return users;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Whitespace before # still makes the line a comment.
                if (line.trim().startsWith("#")) {
                    continue;
                }
                // A line with no ';', a blank line included, gives one part and is skipped.
                // Trailing empty parts are dropped, so "bob;hash;" has no roles.
                final String[] parts = line.split(";");
                if (parts.length < 2) {
                    continue;
                }
                final Set<String> roles = new HashSet<>();
                if (parts.length > 2) {
                    // Roles are trimmed, so "admin, dev" gives admin and dev. User name and hash
                    // are not trimmed.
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
            if (password == null) {
                return false;
            }
            final char[] text = SecretsUtil.toChar(password);
            try {
                // Only the hash check of the file authenticator's user is used, so it gets no name
                // and no roles.
                return new oracle.dbtools.auth.file.FileUser(null, hash, new String[0]).validate(text);
            } finally {
                // The copied characters are erased even if validation throws.
                SecretsUtil.erase(text);
            }
        }

        @Override
        public boolean isInRole(final String role) {
            return roles.contains(role);
        }
    }
}
