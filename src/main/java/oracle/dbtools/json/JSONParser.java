package oracle.dbtools.json;

import oracle.dbtools.plugin.api.json.JSONIOException;

/**
 * Errors of parsing JSON text.
 */
public final class JSONParser {

    /**
     * Only static factories; never instantiated.
     */
    private JSONParser() {
    }

    /**
     * @param expected what the text lacks, e.g. {@code &#125;}
     * @return the error of a text that ends too early
     */
    public static JSONIOException eof(final String expected) {
        // The error is returned rather than thrown, so callers write "throw eof(...)".
        return new JSONIOException("Unexpected end of JSON input, expecting: " + expected);
    }
}
