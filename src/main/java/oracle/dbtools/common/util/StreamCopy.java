package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Copy streams and readers.
 */
public final class StreamCopy {

    private static final int BUFFER_SIZE = 8192;

    private StreamCopy() {
    }

    /**
     * Copy all the bytes of a stream. Neither stream is closed.
     *
     * @param in  the source
     * @param out the target
     * @throws IOException when reading or writing fails
     */
    public static void drain(final InputStream in, final OutputStream out) throws IOException {
        // Neither stream is closed here.
        IOStreamsProvider.getInstance().copy(in, out);
    }

    /**
     * Copy all the characters of a reader. The reader is not closed.
     *
     * @param in  the source
     * @param out the target
     * @throws IOException when reading or writing fails
     */
    public static void drain(final Reader in, final Appendable out) throws IOException {
        final char[] buffer = new char[BUFFER_SIZE];
        // The loop ends only when read() returns -1.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            // The buffer is reused, so only its first n chars are valid; the wrap uses the array
            // without copying it.
            out.append(java.nio.CharBuffer.wrap(buffer, 0, n));
        }
    }

    /**
     * @return a stream with no bytes
     */
    public static InputStream emptyStream() {
        return IOStreamsProvider.getInstance().emptyStream();
    }

    /**
     * Read all the text of a reader. The reader is not closed.
     *
     * @param in the reader
     * @return the text read
     * @throws IOException when reading fails
     */
    public static String string(final Reader in) throws IOException {
        final StringBuilder text = new StringBuilder();
        drain(in, text);
        return text.toString();
    }

    /**
     * Read all the text of a UTF-8 stream, and close it.
     *
     * @param in the stream
     * @return the text read
     * @throws IOException when reading fails
     */
    public static String string(final InputStream in) throws IOException {
        // Unlike string(Reader), this closes the stream.
        return IOStreamsProvider.getInstance().asString(in);
    }

    /**
     * @param text a text
     * @return a stream of the text encoded as UTF-8
     */
    public static InputStream toInputStream(final String text) {
        return IOStreamsProvider.getInstance().asInputStream(text);
    }
}
