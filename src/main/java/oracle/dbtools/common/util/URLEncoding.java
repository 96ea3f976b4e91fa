package oracle.dbtools.common.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encode and decode text in the {@code application/x-www-form-urlencoded} form (UTF-8; a space
 * is encoded as {@code +}).
 */
public final class URLEncoding {

    private URLEncoding() {
    }

    /**
     * @param text a text, may be null
     * @return the encoded text, or null
     */
    public static String encode(final String text) {
        // This is form encoding, not path encoding: "a b/c" becomes "a+b%2Fc".
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * @param text an encoded text, may be null
     * @return the decoded text, or null
     * @throws IllegalArgumentException when the text holds an invalid escape
     */
    public static String decode(final String text) {
        // A '+' decodes to a space, so a literal plus must arrive as %2B.
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
