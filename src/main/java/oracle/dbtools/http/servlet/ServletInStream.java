/*
 * Adapts a plain input stream to the servlet input stream type by reading straight through it and
 * recording the end of stream for isFinished. Reads always block, and isReady always answers true.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A servlet input stream over a plain input stream.
 */
final class ServletInStream extends ServletInputStream {
    private final InputStream in;
    private boolean finished;

    private ServletInStream(final InputStream in) {
        this.in = in;
    }

    static ServletInputStream servletStream(final InputStream in) {
        return new ServletInStream(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        finished = b < 0;
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        int n = in.read(b, off, len);
        // finished reflects only the latest read, so it turns true once the wrapped stream returns
        // -1.
        finished = n < 0;
        return n;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(final ReadListener readListener) {
        Unimplemented.unimplemented();
    }
}
