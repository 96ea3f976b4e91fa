package oracle.dbtools.auth.file;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A user of the credentials file: a name, the encoded hash of the password and the roles.
 * <p>
 * The hash is {@code pbkdf2-sha256$<iterations>$<salt>$<key>} with the salt and the key (of 256
 * bits) in Base64: PBKDF2 with HMAC-SHA256 over the password's characters, the format the
 * standalone server's credentials store reads too.
 * </p>
 */
public class FileUser {
    private final String name;
    private final String encodedHash;
    private final List<String> roles;

    /**
     * @param name the user name. Required.
     * @param encodedHash the encoded hash of the password. Required.
     * @param groups the roles of the user. Required.
     */
    public FileUser(final String name, final String encodedHash, final String[] groups) {
        this.name = name;
        this.encodedHash = encodedHash;
        // The array is cloned, so later changes to the caller's array do not alter the roles.
        this.roles = Collections.unmodifiableList(Arrays.asList(groups.clone()));
    }

    /**
     * @return the encoded hash of the password.
     */
    public String encodedHash() {
        return encodedHash;
    }

    /**
     * @return the user name.
     */
    public String name() {
        return name;
    }

    /**
     * @return the roles of the user.
     */
    public Iterable<String> roles() {
        return roles;
    }

    /**
     * @return true when the encoded hash is in the supported format, so {@link #validate(char[])}
     * can check a password against it.
     */
    public boolean supportsCredentialFormat() {
        final String[] parts = parts();
        // Splitting on '$' must give exactly scheme, iterations, salt and key, with the scheme
        // matching exactly.
        if (parts.length != 4 || !HASH_SCHEME.equals(parts[0])) {
            return false;
        }
        try {
            // Iterations must be positive, the salt non-empty and the key exactly 32 bytes (256 /
            // 8). A non-numeric count or bad Base64 throws IllegalArgumentException
            // (NumberFormatException is a subclass), which is caught below.
            return Integer.parseInt(parts[1]) > 0 && Base64.getDecoder().decode(parts[2]).length > 0
                    && Base64.getDecoder().decode(parts[3]).length == KEY_BITS / 8;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @param password the password to check, can be null.
     * @return true when the password matches the hash.
     */
    public boolean validate(final char[] password) {
        // The format is checked first, so the parsing on the next lines cannot throw.
        if (password == null || !supportsCredentialFormat()) {
            return false;
        }
        final String[] parts = parts();
        final PBEKeySpec spec = new PBEKeySpec(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]), KEY_BITS);
        try {
            final byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            try {
                // MessageDigest.isEqual takes the same time wherever the bytes first differ, so
                // timing does not show how much of the key matched.
                return MessageDigest.isEqual(key, Base64.getDecoder().decode(parts[3].getBytes(StandardCharsets.US_ASCII)));
            } finally {
                // The derived key is zeroed whether or not it matched.
                Arrays.fill(key, (byte) 0);
            }
        } catch (GeneralSecurityException e) {
            return false;
        } finally {
            // This clears the spec's own copy of the password. The caller's array is left as it
            // was.
            spec.clearPassword();
        }
    }

    private String[] parts() {
        // split drops trailing empty strings, so a hash ending in "$" gives fewer than four parts
        // and is rejected.
        return encodedHash.split("\\$");
    }

    private static final String HASH_SCHEME = "pbkdf2-sha256";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int KEY_BITS = 256;
}
