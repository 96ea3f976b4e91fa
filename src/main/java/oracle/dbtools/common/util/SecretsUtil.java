package oracle.dbtools.common.util;

import java.security.MessageDigest;
import java.util.Arrays;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Make, reveal, compare and erase secrets. A {@link TextSecret} made here keeps its text masked
 * in memory (XOR with a random pad of its own) and reveals it only when asked.
 */
public final class SecretsUtil {

    /** Bytes in a generated encryption key: 256 bits */
    private static final int ENCRYPTION_KEY_BYTES = 32;

    private SecretsUtil() {
    }

    /**
     * @param text  the text of the secret, may be null
     * @param erase when true, {@code text} is overwritten with zeros once copied
     * @return a secret holding the text, or null when {@code text} is null
     */
    public static TextSecret toTextSecret(final char[] text, final boolean erase) {
        if (text == null) {
            return null;
        }
        // The secret copies the text, so erasing must come after this line.
        final MaskedSecret secret = new MaskedSecret(text);
        if (erase) {
            erase(text);
        }
        return secret;
    }

    /**
     * @param secret a secret, may be null
     * @return a new copy of the secret's text (the caller should {@link #erase(char[])} it), or
     *         null when {@code secret} is null
     */
    public static char[] toChar(final TextSecret secret) {
        if (secret == null) {
            return null;
        }
        if (secret instanceof MaskedSecret) {
            return ((MaskedSecret) secret).reveal();
        }
        // Only secrets made by this class can be revealed.
        throw new IllegalArgumentException("Unknown kind of secret: " + secret.getClass().getName());
    }

    /**
     * @param secret a secret, may be null
     * @return the secret's text, or null when {@code secret} is null
     */
    public static String decryptSecret(final TextSecret secret) {
        final char[] text = toChar(secret);
        if (text == null) {
            return null;
        }
        try {
            // The String cannot be erased; only the revealed char copy is, in the finally block.
            return new String(text);
        } finally {
            erase(text);
        }
    }

    /**
     * Overwrite text with zeros.
     *
     * @param text the text, may be null
     */
    public static void erase(final char[] text) {
        if (text != null) {
            Arrays.fill(text, '\0');
        }
    }

    /**
     * @param secret a secret, may be null
     * @return true when the secret is null or its text is empty
     */
    public static boolean isNullOrEmpty(final TextSecret secret) {
        if (secret == null) {
            return true;
        }
        return !secret.isPresent();
    }

    /**
     * Compare two secrets in time that does not depend on where their texts differ.
     *
     * @param a a secret, may be null
     * @param b another secret, may be null
     * @return true when both are null or both have the same text
     */
    public static boolean areSecretsEqual(final TextSecret a, final TextSecret b) {
        // True only when both are null; null never equals a secret.
        if (a == null || b == null) {
            return a == b;
        }
        final char[] x = toChar(a);
        final char[] y = toChar(b);
        try {
            final byte[] bx = Text.getBytes(new String(x));
            final byte[] by = Text.getBytes(new String(y));
            // MessageDigest.isEqual does not stop at the first differing byte.
            return MessageDigest.isEqual(bx, by);
        } finally {
            // The revealed copies are erased even when the comparison throws.
            erase(x);
            erase(y);
        }
    }

    /**
     * @return a new random 256 bit encryption key, as safe base64 text
     */
    public static TextSecret generateBAASEncryptionKey() {
        // 32 random bytes make a 256 bit key.
        final byte[] key = SecureEntropy.getInstance().randomBytes(ENCRYPTION_KEY_BYTES);
        try {
            // The base64 chars are erased by toTextSecret once copied.
            return toTextSecret(Base64.byteArrayToSafeBase64(key).toCharArray(), true);
        } finally {
            // The raw key bytes are zeroed even when encoding fails.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * A secret whose text is kept XOR-ed with a random pad.
     */
    private static final class MaskedSecret implements TextSecret {
        /**
         * Holds text XOR pad; neither array alone gives the text.
         */
        private final char[] masked;
        private final char[] pad;

        MaskedSecret(final char[] text) {
            masked = new char[text.length];
            pad = new char[text.length];
            // Two random bytes per char, since a char has 16 bits.
            final byte[] random = SecureEntropy.getInstance().randomBytes(text.length * 2);
            for (int i = 0; i < text.length; ++i) {
                // High byte first, e.g. bytes 0x12 and 0x34 give the pad 0x1234.
                pad[i] = (char) (((random[2 * i] & 0xff) << 8) | (random[2 * i + 1] & 0xff));
                masked[i] = (char) (text[i] ^ pad[i]);
            }
            // The random bytes would give the pad back, so they are zeroed.
            Arrays.fill(random, (byte) 0);
        }

        @Override
        public boolean isPresent() {
            // An empty text makes a secret that is not present, found without revealing it.
            return masked.length > 0;
        }

        char[] reveal() {
            final char[] text = new char[masked.length];
            for (int i = 0; i < masked.length; ++i) {
                // XOR with the same pad undoes the mask. Each call gives a new copy the caller
                // must erase.
                text[i] = (char) (masked[i] ^ pad[i]);
            }
            return text;
        }

        @Override
        public boolean equals(final Object obj) {
            // Compares the texts, not the arrays: two secrets of one text have different pads.
            return obj instanceof MaskedSecret && areSecretsEqual(this, (MaskedSecret) obj);
        }

        @Override
        public int hashCode() {
            final char[] text = reveal();
            try {
                // Hashes a digest of the text, so equal texts hash alike whatever their pads.
                return Arrays.hashCode(Digests.digest(new String(text)));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            } finally {
                erase(text);
            }
        }

        @Override
        public String toString() {
            // Keeps the text out of logs and messages.
            return "********";
        }
    }
}
