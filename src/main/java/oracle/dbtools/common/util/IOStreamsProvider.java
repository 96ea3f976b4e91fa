/*
 * Implements the injectable stream service over byte arrays, with a static shared instance for
 * code that is not injected. Null inputs count as empty: a null stream reads as no bytes, and a
 * null array or text yields an empty stream. The methods that read a whole stream or reader close
 * it, while the copy methods leave both ends open and only flush the output.
 */
package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * Reads, copies and makes byte streams. Text is encoded as UTF-8.
 */
@Provides
@ApplicationScoped
public class IOStreamsProvider implements IOStreams {

    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();

    private static final int BUFFER_SIZE = 8192;

    private static final byte[] NO_BYTES = new byte[0];

    /**
     * @return the shared instance
     */
    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public InputStream emptyStream() {
        return new ByteArrayInputStream(NO_BYTES);
    }

    @Override
    public boolean isEmptyStream(final InputStream in) {
        if (in == null) {
            return true;
        }
        // Only a ByteArrayInputStream with no bytes left counts as empty; any other non-null
        // stream returns false without being read, so none of its bytes are consumed.
        return in instanceof ByteArrayInputStream && ((ByteArrayInputStream) in).available() == 0;
    }

    @Override
    public byte[] asByteArray(final InputStream in) throws IOException {
        if (in == null) {
            // The shared zero-length array is returned here, so every call on a null stream gets
            // the same array.
            return NO_BYTES;
        }
        // The try-with-resources closes the caller's stream once it is read, even when reading
        // throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Override
    public InputStream asInputStream(final byte[] bytes) {
        return new ByteArrayInputStream(bytes == null ? NO_BYTES : bytes);
    }

    @Override
    public InputStream asInputStream(final String text) {
        return asInputStream(text == null ? NO_BYTES : Text.getBytes(text));
    }

    @Override
    public String asString(final InputStream in) throws IOException {
        return Text.toString(asByteArray(in));
    }

    /**
     * Read every line of a reader, and close it.
     *
     * @param reader the reader
     * @return the lines read, separated by line feeds
     * @throws IOException when the reader fails
     */
    public String asStringReadByLine(final BufferedReader reader) throws IOException {
        final StringBuilder text = new StringBuilder();
        try (BufferedReader r = reader) {
            // The flag keeps a separator off the first line, so lines a and b give "a\nb" with no
            // trailing feed; an empty reader gives "".
            boolean first = true;
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!first) {
                    text.append('\n');
                }
                text.append(line);
                first = false;
            }
        }
        return text.toString();
    }

    @Override
    public void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        // A 20000-byte stream is written as chunks of 8192, 8192 and 3616 bytes.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        // Neither stream is closed here; the caller still owns both.
        out.flush();
    }

    @Override
    public void copy(final Reader in, final Writer out) throws IOException {
        final char[] buffer = new char[BUFFER_SIZE];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
