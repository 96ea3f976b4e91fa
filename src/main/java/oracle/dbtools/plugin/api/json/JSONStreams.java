package oracle.dbtools.plugin.api.json;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes {@link JSONReader}s and {@link JSONWriter}s. Byte streams are UTF-8.
 */
public interface JSONStreams {

    /**
     * @param text a JSON text
     * @return a reader of the text
     */
    JSONReader jsonReader(String text);

    /**
     * @param in a stream of JSON text
     * @return a reader of the stream
     */
    JSONReader jsonReader(InputStream in);

    /**
     * @param out where to write the JSON text
     * @return a writer to it
     */
    JSONWriter jsonWriter(Appendable out);

    /**
     * @param out where to write the JSON text
     * @return a writer to it
     */
    JSONWriter jsonWriter(OutputStream out);
}
