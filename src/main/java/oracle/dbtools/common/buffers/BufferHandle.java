package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes held (in memory or in a temporary file) so that they can be read more than once.
 */
public interface BufferHandle {

    /**
     * @return the number of bytes
     */
    long size();

    /**
     * @return a new stream of the bytes, from the first
     * @throws IOException when the bytes cannot be read
     */
    InputStream getStream() throws IOException;
}
