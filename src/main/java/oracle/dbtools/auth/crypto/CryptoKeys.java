/*
 * Holds one encryption key and one MAC key and hands out fresh Cipher and Mac instances for the
 * algorithms fixed below. Instances are immutable, so any change goes through a Builder that
 * starts from either two freshly generated random keys or an existing pair. The injected
 * constructor takes each key from configuration when present, decoding Base64 text, and otherwise
 * copies that key from the fallback. Keys from configuration and generated keys both become
 * SecretKeySpec objects named by the algorithm family, such as "AES" from "AES/CBC/PKCS5Padding".
 */
package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Manages the keys required for encryption/decryption and for the MAC
 */
@Provides(CryptoKeys.class)
public class CryptoKeys {
    /**
     * Both fields may be null, and equals and hashCode treat two nulls as equal.
     */
    private final Key encryptionKey;
    private final Key macKey;

    public CryptoKeys(){
    	this.encryptionKey = null;
    	this.macKey = null;
    }
    
    /**
     * Stores the keys exactly as given, with no null or length checks; Builder.build creates
     * instances through this.
     */
    protected CryptoKeys(Key encryptionKey, Key macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }
    
    /**
     * Each key is resolved on its own, so a configured encryption key can be paired with the
     * fallback's MAC key, or the other way round.
     */
    @Inject
    public CryptoKeys(
        @Optional
        @Named("security.crypto.enc.password")
        TextSecret encryptionKey,
        @Optional
        @Named("security.crypto.mac.password")
        TextSecret macKey,
        FallbackCryptoKeys fallback,
        SecureEntropy secureEntropy)
    {
        // The builder begins with two random keys, but every branch below replaces both of them.
        Builder keysBuilder = builder(secureEntropy);
        if (encryptionKey != null){
            keysBuilder.encryptionKey(encryptionKey);
        }
        else {
            // Reads the builder field directly because there is no setter that takes a Key.
            keysBuilder.encryptionKey = fallback.cryptoKeys().encryptionKey;
        }
        if (macKey != null){
            keysBuilder.macKey(macKey);
        }
        else {
            keysBuilder.macKey = fallback.cryptoKeys().macKey;
        }
        CryptoKeys keys = keysBuilder.build();
        this.encryptionKey = keys.encryptionKey;
        this.macKey = keys.macKey;
    }
    
    public Key encryptionKey() {
        return encryptionKey;
    }

    /**
     * The other object's keys are read through their accessors, so a subclass that overrides them
     * is compared by what it returns.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CryptoKeys))
            return false;
        CryptoKeys other = (CryptoKeys) obj;
        if (encryptionKey == null) {
            if (other.encryptionKey() != null)
                return false;
        } else if (!encryptionKey.equals(other.encryptionKey()))
            return false;
        if (macKey == null) {
            if (other.macKey() != null)
                return false;
        } else if (!macKey.equals(other.macKey()))
            return false;
        return true;
    }

    /**
     * Uses the same two fields as equals, so equal instances give equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (encryptionKey == null ? 0 : encryptionKey.hashCode());
        result = prime * result + (macKey == null ? 0 : macKey.hashCode());
        return result;
    }

    public Key macKey() {
        return macKey;
    }

    /**
     * Starts from this instance's keys instead of fresh random ones, so a caller can replace one
     * key and keep the other.
     */
    public Builder modify() {
        return new Builder(encryptionKey, macKey);
    }
    
    /**
     * Each call returns a new, uninitialised Cipher; the caller must init it with encryptionKey().
     */
    Cipher cipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        String algo = KeyAlgorithm.ENCRYPTION.algorithm();
        return Cipher.getInstance(algo);
    }

    Mac mac() throws NoSuchAlgorithmException {
        String algo = KeyAlgorithm.MAC.algorithm();
        return Mac.getInstance(algo);
    }
    
    /**
     * Draws randomness from the shared SecureEntropy instance.
     */
    public static Builder builder() {
        return new Builder(SecureEntropy.getInstance());
    }
    
    public static Builder builder(SecureEntropy secureEntropy) {
        return new Builder(secureEntropy);
    }

    /**
     * Each setter overwrites one key and returns this for chaining. build can be called more than
     * once, and every result shares the same Key objects.
     */
    public static class Builder {
        private SecureEntropy secureEntropy;
        private Key encryptionKey;
        private Key macKey;
        
        /**
         * The chained constructor generates both keys first; the entropy source is then kept for
         * later generate calls.
         */
        private Builder(SecureEntropy secureEntropy) {
            this(KeyAlgorithm.ENCRYPTION.generate(secureEntropy), KeyAlgorithm.MAC.generate(secureEntropy));
            this.secureEntropy = secureEntropy;
        }
        
        private Builder(Key encryptionKey,
                        Key macKey) {
            this.encryptionKey = encryptionKey;
            this.macKey = macKey;
        }


        public CryptoKeys build() {
            return new CryptoKeys(encryptionKey, macKey);
        }

        /**
         * The byte length is not checked, so the key is as long as the array passed in.
         */
        public Builder encryptionKey(byte[] value) {
            Objects.requireNonNull(value);
            encryptionKey = KeyAlgorithm.ENCRYPTION.toKey(value);
            return this;
        }
        
        /**
         * A null secret leaves the current key unchanged. The chars are passed to
         * SecretsUtil.erase in finally whether or not decoding succeeds, and a decode error
         * becomes InvalidCryptoKeysException.
         */
        public Builder encryptionKey(TextSecret encryptionKey) {
            if (encryptionKey == null) {
                return this;
            }
            char[] secretChars = SecretsUtil.toChar(encryptionKey);
            try {
                byte[] bytes = Base64.safeBase64ToByteArray(secretChars);
                return encryptionKey(bytes);
            } catch (IllegalArgumentException e) {
                throw InvalidCryptoKeysException.invalidEncryptionKey();
            }
            finally {
                SecretsUtil.erase(secretChars);
            }
        }

        public Builder generateEncryptionKey() {
            encryptionKey = KeyAlgorithm.ENCRYPTION.generate(secureEntropy);
            return this;
        }

        public Builder generateMacKey() {
            macKey = KeyAlgorithm.MAC.generate(secureEntropy);
            return this;
        }

        public Builder macKey(byte[] value) {
            Objects.requireNonNull(value);
            macKey = KeyAlgorithm.MAC.toKey(value);
            return this;
        }
        
        /**
         * Same as the encryption-key version, but a bad value raises invalidMacKey.
         */
        public Builder macKey(TextSecret macKey) {
            if (macKey == null) {
                return this;
            }
            char[] secretChars = SecretsUtil.toChar(macKey);
            try {
                byte[] bytes = Base64.safeBase64ToByteArray(secretChars);
                return macKey(bytes);
            } catch (IllegalArgumentException e) {
                throw InvalidCryptoKeysException.invalidMacKey();
            }
            finally {
                SecretsUtil.erase(secretChars);
            }
        }
    }

    public enum KeyAlgorithm {
        ENCRYPTION(ENC_ALGORITHM), MAC(MAC_ALGORITHM);

        private final String algorithm;

        private KeyAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String algorithm() {
            return algorithm;
        }

        /**
         * Fills KEY_SIZE (16) bytes from the SecureRandom of the given entropy source, for both
         * constants.
         */
        public Key generate(SecureEntropy secureEntropy) {
            byte[] bytes = new byte[KEY_SIZE];
            secureEntropy.secureRandom().nextBytes(bytes);
            return toKey(bytes);
        }

        /**
         * Names the key by algorithm family, because SecretKeySpec wants "AES" rather than the
         * full transformation.
         */
        public Key toKey(byte[] keyMaterial) {
            String algoFamily = family(algorithm);
            SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, algoFamily);
            return keySpec;
        }
    }

    /**
     * "AES/CBC/PKCS5Padding" has a slash at index 3, so "AES" is returned; "HmacSHA512" has none
     * and comes back whole.
     */
    private static String family(String algo) {
        int slash = algo.indexOf('/');
        if (slash == -1) {
            return algo;
        }
        return algo.substring(0, slash);
    }

    private static final String ENC_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * 16 bytes is 128 bits and applies to generated keys of both kinds.
     */
    private static final int KEY_SIZE = 16;
    private static final String MAC_ALGORITHM = "HmacSHA512";

}
