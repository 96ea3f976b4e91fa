package oracle.dbtools.baas.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypts and decrypts the BaaS secrets kept in the database with the key of the setting
 * {@value BAASSettings#BAAS_ENC_KEY}: AES-256 in GCM mode, with the key derived by SHA-256 from
 * the setting's text. A ciphertext is the 12 byte nonce followed by the encrypted bytes and tag.
 * Created per scope, so that a request uses the key of its pool's settings.
 */
@Provides
public class CryptoAgent {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureEntropy entropy;

    /**
     * @param encryptionKey the key setting; when it is not configured, encrypting and decrypting fail
     * @param entropy the source of nonces
     */
    @Inject
    public CryptoAgent(@Optional @Named(BAASSettings.BAAS_ENC_KEY) final TextSecret encryptionKey,
            final SecureEntropy entropy) {
        // SHA-256 turns setting text of any length into exactly 32 bytes, an AES-256 key. A
        // missing setting leaves the key null, so construction succeeds and each encrypt or
        // decrypt fails instead.
        this.key = SecretsUtil.isNullOrEmpty(encryptionKey) ? null : new SecretKeySpec(sha256(SecretsUtil
            .decryptSecret(encryptionKey).getBytes(StandardCharsets.UTF_8)), "AES");
        this.entropy = entropy;
    }

    /**
     * @throws IllegalStateException when the key is not configured
     */
    public byte[] encrypt(final byte[] plaintext) {
        try {
            // A fresh random nonce for every call. Reusing a nonce with the same GCM key breaks
            // both confidentiality and authentication.
            final byte[] nonce = entropy.randomBytes(NONCE_BYTES);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
            final byte[] sealed = cipher.doFinal(plaintext);
            // Layout is 12 nonce bytes, then ciphertext plus a 16-byte tag. A 20-byte plaintext
            // gives 48 bytes.
            return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * @throws IllegalStateException when the key is not configured, or the ciphertext was not
     *         made with this key or was altered
     */
    public byte[] decrypt(final byte[] ciphertext) {
        // Input of only a nonce or less is rejected here. A remainder shorter than the tag fails
        // in doFinal instead.
        if (ciphertext == null || ciphertext.length <= NONCE_BYTES) {
            throw new IllegalStateException("Invalid ciphertext");
        }
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, ciphertext, 0, NONCE_BYTES));
            // doFinal checks the tag. Altered or wrongly keyed data throws AEADBadTagException, a
            // GeneralSecurityException, which is wrapped below.
            return cipher.doFinal(ciphertext, NONCE_BYTES, ciphertext.length - NONCE_BYTES);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    public SecureEntropy getEntropyInstance() {
        return entropy;
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        if (key == null) {
            // Thrown as a GeneralSecurityException so the callers' catch blocks report it like any
            // other cipher failure.
            throw new GeneralSecurityException(BAASSettings.BAAS_ENC_KEY + " is not configured");
        }
        return key;
    }

    private static byte[] sha256(final byte[] text) {
        try {
            // Every Java platform must provide SHA-256, so the catch below only satisfies the
            // checked exception.
            return MessageDigest.getInstance("SHA-256").digest(text);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
