/*
 * Stand-in for the SQL command-line tool's JSON-wrapping output stream: when a script context
 * writes JSON output, the text the script runner prints is written to the underlying stream as
 * JSON string values, one a line, separated by commas ("line one","line two"), so that a caller can
 * place them in a JSON array of its own. newStmt() starts the lines of the next statement (no comma
 * before its first line). flush() writes a pending unterminated line first.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import jakarta.json.Json;

public class JSONWrapBufferedOutputStream extends BufferedOutputStream {
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final Charset charset;
    private boolean first = true;

    public JSONWrapBufferedOutputStream(OutputStream out, Charset charset) {
        super(out);
        this.charset = charset;
    }

    /** Starts the output of a new statement. */
    public synchronized void newStmt() throws IOException {
        flushLine();
        first = true;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (b == '\n') {
            emit();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        flushLine();
        super.flush();
    }

    private void flushLine() throws IOException {
        if (line.size() > 0) {
            emit();
        }
    }

    private void emit() throws IOException {
        String text = line.toString(charset);
        line.reset();
        String json = (first ? "" : ",") + Json.createValue(text);
        first = false;
        byte[] bytes = json.getBytes(charset);
        super.write(bytes, 0, bytes.length);
    }
}
