package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named resource, e.g. a file of a web page bundled with the server.
 */
public interface Resource {

    /**
     * @return a new stream of the resource's content
     * @throws IOException when the content cannot be read
     */
    InputStream inputStream() throws IOException;
}
