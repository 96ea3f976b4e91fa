package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads, copies and makes streams. Text is encoded as UTF-8.
 */
public interface IOStreams {

    /**
     * @return a stream with no bytes
     */
    InputStream emptyStream();

    /**
     * @param in a stream, may be null
     * @return true when the stream is null or is a stream of bytes in memory with none left
     */
    boolean isEmptyStream(InputStream in);

    /**
     * Read a stream to its end, and close it.
     *
     * @param in the stream, may be null
     * @return the bytes read
     * @throws IOException when reading fails
     */
    byte[] asByteArray(InputStream in) throws IOException;

    /**
     * @param bytes bytes, may be null
     * @return a stream of the bytes
     */
    InputStream asInputStream(byte[] bytes);

    /**
     * @param text a text, may be null
     * @return a stream of the text's UTF-8 bytes
     */
    InputStream asInputStream(String text);

    /**
     * Read a stream of UTF-8 text to its end, and close it.
     *
     * @param in the stream
     * @return the text read
     * @throws IOException when reading fails
     */
    String asString(InputStream in) throws IOException;

    /**
     * Copy all the bytes of a stream, then flush the target. Neither stream is closed.
     *
     * @param in  the source
     * @param out the target
     * @throws IOException when reading or writing fails
     */
    void copy(InputStream in, OutputStream out) throws IOException;

    /**
     * Copy all the characters of a reader, then flush the target. Neither is closed.
     *
     * @param in  the source
     * @param out the target
     * @throws IOException when reading or writing fails
     */
    void copy(Reader in, Writer out) throws IOException;
}
