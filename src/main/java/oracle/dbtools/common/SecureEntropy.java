package oracle.dbtools.common;

import java.security.SecureRandom;
import java.util.Base64;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The shared source of cryptographically strong random values.
 */
@Provides
@ApplicationScoped
public class SecureEntropy {

    private static final SecureEntropy INSTANCE = new SecureEntropy();

    /** Bytes of randomness in an identifier: 128 bits */
    private static final int IDENTIFIER_BYTES = 16;

    /**
     * SecureRandom is thread safe, so one generator serves all callers.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * @return the shared instance
     */
    public static SecureEntropy getInstance() {
        return INSTANCE;
    }

    /**
     * @param length the number of bytes
     * @return that many random bytes
     */
    public byte[] randomBytes(final int length) {
        // Zero gives an empty array; a negative length throws NegativeArraySizeException.
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * @return the random number generator
     */
    public SecureRandom secureRandom() {
        return random;
    }

    /**
     * @return a random identifier of 128 bits, as URL safe base64 text with no padding
     */
    public String randomIdentifier() {
        // 16 bytes give 22 characters (128 bits / 6 per character, rounded up), using '-' and '_'
        // in place of '+' and '/'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(IDENTIFIER_BYTES));
    }
}
