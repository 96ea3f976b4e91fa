package oracle.dbtools.common.util;

/**
 * Base64 encoding, in the standard form and in a form safe for URLs and cookies. The safe form
 * uses {@code -} and {@code _} for the last two digits and {@code .} for padding.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param text standard base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException when the text is not valid base64
     */
    public static byte[] base64ToByteArray(final String text) {
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet
        // instead of rejecting them.
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    /**
     * @param bytes bytes
     * @return the bytes in the safe base64 form
     */
    public static String byteArrayToSafeBase64(final byte[] bytes) {
        // The URL encoder already uses - and _, so only the = padding needs swapping; one byte
        // encodes as two digits followed by "..".
        return java.util.Base64.getUrlEncoder().encodeToString(bytes).replace('=', '.');
    }

    /**
     * @param text safe base64 text (standard base64 digits are accepted too; padding may be
     *             left out)
     * @return the decoded bytes
     * @throws IllegalArgumentException when the text is not valid base64
     */
    public static byte[] safeBase64ToByteArray(final String text) {
        return safeBase64ToByteArray(text.toCharArray());
    }

    /**
     * @param text safe base64 text (standard base64 digits are accepted too; padding may be
     *             left out)
     * @return the decoded bytes
     * @throws IllegalArgumentException when the text is not valid base64
     */
    public static byte[] safeBase64ToByteArray(final char[] text) {
        final byte[] ascii = new byte[text.length];
        for (int i = 0; i < text.length; ++i) {
            final char c = text[i];
            // A character above 0x7f would be truncated by the byte cast below, so it is rejected
            // first.
            if (c > 0x7f) {
                throw new IllegalArgumentException("Illegal base64 character: " + c);
            }
            // Standard digits and dot padding are mapped onto the URL alphabet, so one decoder
            // accepts both forms. The URL decoder also accepts text without padding.
            ascii[i] = (byte) (c == '+' ? '-' : c == '/' ? '_' : c == '.' ? '=' : c);
        }
        try {
            return java.util.Base64.getUrlDecoder().decode(ascii);
        } finally {
            // The ASCII copy is zeroed whether decoding succeeds or throws.
            java.util.Arrays.fill(ascii, (byte) 0);
        }
    }
}
