/*
 * Turns a Base64 deployment secret into per-salt CryptoKeys using HKDF-SHA-256 (extract, then
 * expand). Each key is bound to a database identity, an upper-cased schema name, a purpose label
 * and the version through a length-prefixed info block. A null secret leaves derivation disabled,
 * and derive then throws; a secret that is present must decode to at least 32 bytes and go with
 * version 1. Intermediate byte arrays are zero-filled in finally blocks once they are no longer
 * needed.
 */
package oracle.dbtools.auth.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Derives session-cookie encryption and MAC keys from per-key salts and a
 * server-side deployment secret, bound to a database identity and schema.
 */
public final class SessionCookieKeyDerivation {

	/**
	 * These fixed labels go into the info block. The two purpose labels make the encryption and
	 * MAC keys differ even when their salts are the same.
	 */
	private static final byte[] CONTEXT = "ORDS-SESSION-COOKIE-KEY-DERIVATION".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] ENCRYPTION_PURPOSE = "ORDS-SESSION-COOKIE-ENCRYPTION".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] MAC_PURPOSE = "ORDS-SESSION-COOKIE-MAC".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] EMPTY = new byte[0];

	private static final String HKDF_ALGORITHM = "HmacSHA256";
	/**
	 * The SHA-256 output length. It sets the size of the default zero salt and limits HKDF output
	 * to 255 × 32 = 8160 bytes.
	 */
	private static final int HKDF_HASH_LENGTH = 32;
	private static final int MINIMUM_SECRET_LENGTH = 32;
	private static final int DERIVED_KEY_LENGTH = 16;

	/**
	 * Null when no secret was configured, which is the only case isEnabled reports false.
	 */
	private final byte[] deploymentSecret;
	private final int version;

	public SessionCookieKeyDerivation(TextSecret deploymentSecret, int version) {
		this.deploymentSecret = decodeSecret(deploymentSecret, version);
		this.version = version;
	}

	public boolean isEnabled() {
		return deploymentSecret != null;
	}

	/**
	 * All three byte inputs must be non-null and non-empty. The encryption key and the MAC key
	 * each use their own salt and purpose, and each is 16 bytes long.
	 */
	public CryptoKeys derive(byte[] encryptionSalt, byte[] macSalt, byte[] databaseIdentity, String schema) {
		if (!isEnabled()) {
			throw new IllegalStateException("Session-cookie key derivation is not enabled.");
		}
		requireInput(encryptionSalt, "encryption key");
		requireInput(macSalt, "MAC key");
		requireInput(databaseIdentity, "database identity");
		Objects.requireNonNull(schema, "schema");
		byte[] encryptionKey = null;
		byte[] macKey = null;
		try {
			encryptionKey = deriveKey(deploymentSecret, encryptionSalt, databaseIdentity, schema, ENCRYPTION_PURPOSE, version, DERIVED_KEY_LENGTH);
			macKey = deriveKey(deploymentSecret, macSalt, databaseIdentity, schema, MAC_PURPOSE, version, DERIVED_KEY_LENGTH);
			// CryptoKeys.builder() first generates random keys, which both setters then replace.
			// SecretKeySpec keeps its own copy of the bytes, so the erase in finally does not
			// touch the built keys.
			return CryptoKeys.builder().encryptionKey(encryptionKey).macKey(macKey).build();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to derive session-cookie keys.", e);
		} finally {
			erase(encryptionKey);
			erase(macKey);
		}
	}

	static byte[] deriveKey(byte[] inputKeyMaterial, byte[] salt, byte[] databaseIdentity, String schema,
			byte[] purpose, int version, int outputLength) throws GeneralSecurityException {
		return hkdfSha256(inputKeyMaterial, salt, derivationInfo(databaseIdentity, schema, purpose, version),
				outputLength);
	}

	/**
	 * Implements RFC 5869 HKDF-SHA-256.
	 */
	static byte[] hkdfSha256(byte[] inputKeyMaterial, byte[] salt, byte[] info, int outputLength)
			throws GeneralSecurityException {
		Objects.requireNonNull(inputKeyMaterial, "inputKeyMaterial");
		Objects.requireNonNull(info, "info");
		// The upper limit exists because the block counter is a single byte.
		if (outputLength <= 0 || outputLength > 255 * HKDF_HASH_LENGTH) {
			throw new IllegalArgumentException("Invalid HKDF output length.");
		}
		Mac hmac = Mac.getInstance(HKDF_ALGORITHM);
		// A null or empty salt is replaced by 32 zero bytes, as HKDF specifies when no salt is
		// given.
		byte[] effectiveSalt = salt == null || salt.length == 0 ? new byte[HKDF_HASH_LENGTH] : salt;
		byte[] pseudorandomKey = null;
		try {
			hmac.init(new SecretKeySpec(effectiveSalt, HKDF_ALGORITHM));
			pseudorandomKey = hmac.doFinal(inputKeyMaterial);
			return expand(hmac, pseudorandomKey, info, outputLength);
		} finally {
			erase(pseudorandomKey);
			// Only the zero salt allocated here is erased; the caller's salt array is left alone.
			if (effectiveSalt != salt) {
				erase(effectiveSalt);
			}
		}
	}

	/**
	 * Block i is HMAC(PRK, block i-1 || info || i), with an empty block 0. Blocks are appended
	 * until outputLength bytes are filled. For 16 bytes, a single 32-byte block is computed and
	 * its first 16 bytes are copied.
	 */
	private static byte[] expand(Mac hmac, byte[] pseudorandomKey, byte[] info, int outputLength)
			throws GeneralSecurityException {
		byte[] output = new byte[outputLength];
		byte[] previous = EMPTY;
		int offset = 0;
		int counter = 1;
		try {
			while (offset < outputLength) {
				hmac.init(new SecretKeySpec(pseudorandomKey, HKDF_ALGORITHM));
				hmac.update(previous);
				hmac.update(info);
				byte[] current = hmac.doFinal(new byte[] { (byte) counter });
				// EMPTY is a shared constant, so it is never zero-filled; each real block is
				// erased once the next block has been chained from it.
				if (previous != EMPTY) {
					erase(previous);
				}
				previous = current;
				int copyLength = Math.min(current.length, outputLength - offset);
				System.arraycopy(current, 0, output, offset, copyLength);
				offset += copyLength;
				counter++;
			}
			return output;
		} finally {
			if (previous != EMPTY) {
				erase(previous);
			}
		}
	}

	/**
	 * The layout is len+CONTEXT, version, len+identity, len+schema, len+purpose, where each len is
	 * a 4-byte int. The prefixes keep field boundaries unambiguous. For example, an 8-byte
	 * identity, schema "hr" and the MAC purpose give 4+34+4+4+8+4+2+4+23 = 87 bytes.
	 */
	static byte[] derivationInfo(byte[] databaseIdentity, String schema, byte[] purpose, int version) {
		requireInput(databaseIdentity, "database identity");
		Objects.requireNonNull(schema, "schema");
		requireInput(purpose, "purpose");
		// Locale.ROOT upper-casing makes "hr" and "HR" derive the same keys, whatever the default
		// locale.
		byte[] schemaBytes = schema.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(4 + CONTEXT.length + 4 + 4 + databaseIdentity.length + 4
				+ schemaBytes.length + 4 + purpose.length);
		putField(buffer, CONTEXT);
		buffer.putInt(version);
		putField(buffer, databaseIdentity);
		putField(buffer, schemaBytes);
		putField(buffer, purpose);
		return buffer.array();
	}

	private static void putField(ByteBuffer buffer, byte[] value) {
		buffer.putInt(value.length);
		buffer.put(value);
	}

	private static byte[] decodeSecret(TextSecret secret, int version) {
		if (secret == null) {
			return null;
		}
		// The version is checked only when a secret is set, so a disabled instance accepts any
		// version.
		if (version != SUPPORTED_VERSION) {
			throw new IllegalArgumentException("Unsupported session-cookie key derivation version: " + version);
		}
		char[] encoded = SecretsUtil.toChar(secret);
		byte[] decoded;
		try {
			decoded = Base64.safeBase64ToByteArray(encoded);
		} catch (IllegalArgumentException ignored) {
			throw new IllegalArgumentException("The session-cookie deployment secret is not valid URL-safe Base64.");
		} finally {
			SecretsUtil.erase(encoded);
		}
		if (decoded.length == 0) {
			throw new IllegalArgumentException("The session-cookie deployment secret must not be empty.");
		}
		// A secret that is too short is zero-filled before the exception is thrown.
		if (decoded.length < MINIMUM_SECRET_LENGTH) {
			erase(decoded);
			throw new IllegalArgumentException("The session-cookie deployment secret must decode to at least "
					+ MINIMUM_SECRET_LENGTH + " bytes.");
		}
		return decoded;
	}

	/**
	 * Treats null and zero-length arrays alike, because an empty input would weaken key binding.
	 */
	private static void requireInput(byte[] value, String name) {
		if (value == null || value.length == 0) {
			throw new IllegalArgumentException("Missing " + name + ".");
		}
	}

	private static void erase(byte[] value) {
		if (value != null) {
			Arrays.fill(value, (byte) 0);
		}
	}

	private static final int SUPPORTED_VERSION = 1;
}
