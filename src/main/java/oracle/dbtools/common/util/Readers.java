package oracle.dbtools.common.util;

import java.io.Reader;
import java.io.StringReader;

/**
 * Make readers.
 */
public final class Readers {

    private Readers() {
    }

    /**
     * @param text a text, may be null
     * @return a reader of the text; null when the text is null
     */
    public static Reader reader(final String text) {
        // Null passes through so callers can hand on optional text.
        return text == null ? null : new StringReader(text);
    }
}
