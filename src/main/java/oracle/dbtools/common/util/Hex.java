package oracle.dbtools.common.util;

import java.util.HexFormat;

/**
 * Hexadecimal encoding.
 */
public final class Hex {

    private Hex() {
    }

    /**
     * @param bytes bytes
     * @return the bytes as lower case hexadecimal digits, two a byte
     */
    public static String encode(final byte[] bytes) {
        // Lower case is the formatter's default, e.g. {0x0A, 0xFF} gives "0aff".
        return HexFormat.of().formatHex(bytes);
    }
}
