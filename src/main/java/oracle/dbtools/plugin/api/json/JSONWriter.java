package oracle.dbtools.plugin.api.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Writes a JSON text, one token at a time. Each method returns the writer, so calls can be
 * chained. Failures of the underlying stream are thrown as {@link JSONIOException}s, except by
 * {@link #flush()} and {@link #close()}.
 */
public interface JSONWriter extends Closeable {

    /** @return this writer, after writing {@code &#123;} */
    JSONWriter startObject();

    /** @return this writer, after writing {@code &#125;} */
    JSONWriter endObject();

    /** @return this writer, after writing {@code [} */
    JSONWriter startArray();

    /** @return this writer, after writing {@code ]} */
    JSONWriter endArray();

    /**
     * @param name the name of the property whose value is written next
     * @return this writer
     */
    JSONWriter propertyName(String name);

    /**
     * @param name  a property name
     * @param value its value, may be null
     * @return this writer
     */
    JSONWriter property(String name, String value);

    /**
     * @param name  a property name
     * @param value its value, may be null
     * @return this writer
     */
    JSONWriter property(String name, Number value);

    /**
     * @param name  a property name
     * @param value its value
     * @return this writer
     */
    JSONWriter property(String name, boolean value);

    /**
     * @param value a string, may be null
     * @return this writer
     */
    JSONWriter value(CharSequence value);

    /**
     * @param value a number, may be null
     * @return this writer
     */
    JSONWriter value(Number value);

    /**
     * @param value a number
     * @return this writer
     */
    JSONWriter value(long value);

    /**
     * @param value a number
     * @return this writer
     */
    JSONWriter value(double value);

    /**
     * @param value a boolean
     * @return this writer
     */
    JSONWriter value(boolean value);

    /**
     * @param value a reader of a text, written as a string; may be null
     * @return this writer
     */
    JSONWriter value(Reader value);

    /**
     * @param values numbers, written as an array; may be null
     * @return this writer
     */
    JSONWriter value(int[] values);

    /**
     * @param values numbers (signed), written as an array; may be null
     * @return this writer
     */
    JSONWriter value(byte[] values);

    /**
     * @param values numbers, written as an array; may be null
     * @return this writer
     */
    JSONWriter value(float[] values);

    /**
     * @param values numbers, written as an array; may be null
     * @return this writer
     */
    JSONWriter value(double[] values);

    /** @return this writer, after writing {@code null} */
    JSONWriter nullValue();

    /**
     * @param token a token to write, e.g. one read by a {@link JSONReader}
     * @return this writer
     */
    JSONWriter append(JSONToken token);

    /**
     * Write out any buffered text.
     *
     * @throws IOException when the underlying stream fails
     */
    void flush() throws IOException;
}
