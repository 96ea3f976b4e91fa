package oracle.dbtools.restsql.util;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Text helpers of the REST enabled SQL service.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * @param text a text, not null
     * @return a reader of the text
     */
    public static BufferedReader toBufferedReader(final String text) {
        // A null text throws NullPointerException from the StringReader constructor.
        return new BufferedReader(new StringReader(text));
    }
}
