/*
 * Stand-in for the document store library's random id helper (see ByteArray).
 */
package oracle.json.util;

import java.security.SecureRandom;

/**
 * Random 16-byte values (session ids, error ids, temporary names).
 */
public class HashFuncs {

    private static final int RANDOM_BYTES = 16;

    private final SecureRandom random = new SecureRandom();

    public HashFuncs() {
    }

    /**
     * The machine identity, when given, is mixed into the random source.
     */
    public HashFuncs(byte[] machine) {
        if (machine != null) {
            random.setSeed(machine);
        }
    }

    public byte[] getRandom() {
        byte[] b = new byte[RANDOM_BYTES];
        random.nextBytes(b);
        return b;
    }
}
