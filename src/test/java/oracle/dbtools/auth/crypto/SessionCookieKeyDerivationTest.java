/*
 * Calls the static hkdfSha256 with fixed inputs, then builds SessionCookieKeyDerivation over
 * secrets from secret() and compares the CryptoKeys that derive returns. The derive helper fixes
 * both salts, so each comparison changes one input at a time: database, schema or secret.
 */
package oracle.dbtools.auth.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * HKDF-SHA-256 and the session-cookie keys derived with it per database and schema.
 */
class SessionCookieKeyDerivationTest {

    @Test
    void hkdfMatchesRfc5869TestCase1() throws Exception {
        final HexFormat hex = HexFormat.of();
        final byte[] ikm = new byte[22];
        Arrays.fill(ikm, (byte) 0x0b);
        // Inputs are a 22-byte ikm of 0x0b, a 13-byte salt and 10 bytes of info, with an output
        // length of 42; the 84 hex digits expected are those 42 bytes.
        final byte[] okm = SessionCookieKeyDerivation.hkdfSha256(ikm, hex.parseHex("000102030405060708090a0b0c"),
                hex.parseHex("f0f1f2f3f4f5f6f7f8f9"), 42);
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865", hex.formatHex(okm));
    }

    @Test
    void keysAreBoundToDatabaseAndSchema() {
        final SessionCookieKeyDerivation derivation = new SessionCookieKeyDerivation(secret(32), 1);
        final CryptoKeys hr = derive(derivation, "db1", "hr");
        // "hr" and "HR" give equal keys, so schema case is folded before derivation; the case of
        // the database bytes is not tested.
        assertEquals(hr, derive(derivation, "db1", "HR"));
        assertNotEquals(hr, derive(derivation, "db1", "scott"));
        assertNotEquals(hr, derive(derivation, "db2", "hr"));
        assertNotEquals(hr, derive(new SessionCookieKeyDerivation(secret(33), 1), "db1", "hr"));
        // The encryption key and the MAC key differ even though they come from the same inputs.
        assertFalse(Arrays.equals(hr.encryptionKey().getEncoded(), hr.macKey().getEncoded()));
        assertArrayEquals(hr.encryptionKey().getEncoded(), derive(derivation, "db1", "hr").encryptionKey().getEncoded());
    }

    @Test
    void weakOrMissingSecretsAreRefused() {
        // 31 bytes are refused while the 32 used above are accepted; a second constructor argument
        // of 2 is refused even with a valid secret.
        assertThrows(IllegalArgumentException.class, () -> new SessionCookieKeyDerivation(secret(31), 1));
        assertThrows(IllegalArgumentException.class, () -> new SessionCookieKeyDerivation(secret(32), 2));
        // A null secret does not throw on construction; it disables the derivation, and derive
        // then throws IllegalStateException.
        final SessionCookieKeyDerivation disabled = new SessionCookieKeyDerivation(null, 1);
        assertFalse(disabled.isEnabled());
        assertThrows(IllegalStateException.class, () -> derive(disabled, "db1", "hr"));
    }

    private static CryptoKeys derive(final SessionCookieKeyDerivation derivation, final String database, final String schema) {
        final byte[] salt = "salt-of-16-bytes".getBytes(StandardCharsets.US_ASCII);
        // The same 16-byte ASCII salt goes to both salt parameters; the database is passed as
        // ASCII bytes and the schema as a String.
        return derivation.derive(salt, salt, database.getBytes(StandardCharsets.US_ASCII), schema);
    }

    /**
     * Makes n bytes of 7, base64url-encoded with padding; 31 and 32 bytes both encode to 44
     * characters, so they differ in decoded length only.
     */
    private static TextSecret secret(final int bytes) {
        final byte[] raw = new byte[bytes];
        Arrays.fill(raw, (byte) 7);
        return SecretsUtil.toTextSecret(Base64.getUrlEncoder().encodeToString(raw).toCharArray(), true);
    }
}
