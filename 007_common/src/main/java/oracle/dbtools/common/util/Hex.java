package oracle.dbtools.common.util;

/**
 * Hexadecimal encoding.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * @param bytes bytes
     * @return the bytes as lower case hexadecimal digits, two a byte
     */
    public static String encode(final byte[] bytes) {
        final char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            text[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(text);
    }
}
