package oracle.dbtools.plugin.api.json;

import java.io.Closeable;

/**
 * Reads a JSON text as a sequence of {@link JSONToken}s.
 */
public interface JSONReader extends Closeable {

    /**
     * @return true when another token follows
     * @throws JSONIOException when the text cannot be read or is not valid JSON
     */
    boolean hasNext();

    /**
     * @return the next token
     * @throws JSONIOException               when the text cannot be read or is not valid JSON
     * @throws java.util.NoSuchElementException when there is no further token
     */
    JSONToken next();
}
