/*
 * Adapts the JSON Processing streaming parser and generator to the plugin's JSONReader and
 * JSONWriter. Readers first skip leading whitespace so that a blank text yields an empty token
 * stream, then map each parser event to a token. Writers route every generator call through
 * write(Runnable), which turns generator failures into JSONIOException, and they dispatch numbers
 * by type so that big values stay exact. Both factories are static and shared by every reader and
 * writer.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.AppendableWriter;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParserFactory;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Reads and writes JSON texts with the JSON Processing (jakarta.json) streaming parser and
 * generator.
 */
@Provides
@ApplicationScoped
public class JSONStreamsProvider implements JSONStreams {

    /**
     * Created once with empty configuration; the parsers and generators they create are
     * independent of one another.
     */
    private static final JsonParserFactory PARSERS = Json.createParserFactory(Collections.emptyMap());
    private static final JsonGeneratorFactory GENERATORS = Json.createGeneratorFactory(Collections.emptyMap());

    @Override
    public JSONReader jsonReader(final String text) {
        return reading(new StringReader(text));
    }

    @Override
    public JSONReader jsonReader(final InputStream in) {
        // Bytes are decoded as UTF-8.
        return reading(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * A reader of a text; a text that is empty or blank holds no tokens
     */
    private static JSONReader reading(final Reader text) {
        // The pushback buffer holds one character, which is enough to return the first non-blank
        // character to the parser.
        final PushbackReader reader = new PushbackReader(text);
        try {
            int c = reader.read();
            // Character.isWhitespace is broader than JSON whitespace, so a form feed, for example,
            // is also skipped here, but only at the start.
            while (c != -1 && Character.isWhitespace(c)) {
                c = reader.read();
            }
            if (c == -1) {
                // A text that is empty or all whitespace gets no parser, and hasNext() reports
                // false at once.
                return new Reading(null);
            }
            reader.unread(c);
        } catch (IOException e) {
            throw new JSONIOException(e.getMessage(), e);
        }
        return new Reading(PARSERS.createParser(reader));
    }

    @Override
    public JSONWriter jsonWriter(final Appendable out) {
        // A Writer is used as it is; any other Appendable, such as a StringBuilder, is adapted.
        final Writer writer = out instanceof Writer ? (Writer) out : new AppendableWriter<>(out);
        return new Writing(GENERATORS.createGenerator(writer));
    }

    @Override
    public JSONWriter jsonWriter(final OutputStream out) {
        // Text is encoded as UTF-8; the generator may buffer, so flush() or close() is needed
        // before the bytes are complete.
        return new Writing(GENERATORS.createGenerator(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
    }

    /**
     * A {@link JSONReader} over a streaming parser.
     */
    private static final class Reading implements JSONReader {
        /**
         * Null when the text was blank.
         */
        private final JsonParser parser;

        Reading(final JsonParser parser) {
            this.parser = parser;
        }

        @Override
        public boolean hasNext() {
            try {
                // Syntax errors can surface while looking ahead, so they are wrapped here too.
                return parser != null && parser.hasNext();
            } catch (JsonException e) {
                throw new JSONIOException(e.getMessage(), e);
            }
        }

        @Override
        public JSONToken next() {
            if (!hasNext()) {
                // Follows the iterator convention once the tokens are exhausted.
                throw new NoSuchElementException();
            }
            try {
                switch (parser.next()) {
                case START_OBJECT:
                    return JSONTokenImpl.startObject();
                case END_OBJECT:
                    return JSONTokenImpl.endObject();
                case START_ARRAY:
                    return JSONTokenImpl.startArray();
                case END_ARRAY:
                    return JSONTokenImpl.endArray();
                case KEY_NAME:
                    return JSONTokenImpl.propertyName(parser.getString());
                case VALUE_STRING:
                    return JSONTokenImpl.string(parser.getString());
                case VALUE_NUMBER:
                    // Every number is read as a BigDecimal, so 1.0 keeps its scale and large
                    // integers keep every digit.
                    return JSONTokenImpl.number(parser.getBigDecimal());
                case VALUE_TRUE:
                    return JSONTokenImpl.bool(true);
                case VALUE_FALSE:
                    return JSONTokenImpl.bool(false);
                default:
                    // The only parser event left at this point is VALUE_NULL.
                    return JSONTokenImpl.nullValue();
                }
            } catch (JsonException e) {
                throw new JSONIOException(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // A reader without a parser has nothing to release.
                if (parser != null) {
                    parser.close();
                }
            } catch (JsonException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * A {@link JSONWriter} over a streaming generator.
     */
    private static final class Writing implements JSONWriter {
        private final JsonGenerator generator;

        Writing(final JsonGenerator generator) {
            this.generator = generator;
        }

        /**
         * Every generator call goes through here. JsonException, an IllegalStateException from a
         * call in the wrong place (a key outside an object, or an end with nothing open) and a
         * NumberFormatException from a NaN or infinite double all become JSONIOException.
         * Returning this allows chaining.
         */
        private JSONWriter write(final Runnable action) {
            try {
                action.run();
            } catch (JsonException | IllegalStateException | NumberFormatException e) {
                throw new JSONIOException(e.getMessage(), e);
            }
            return this;
        }

        @Override
        public JSONWriter startObject() {
            return write(generator::writeStartObject);
        }

        @Override
        public JSONWriter endObject() {
            // writeEnd closes whichever structure is innermost, so endObject and endArray make the
            // same call and do not check that it matches.
            return write(generator::writeEnd);
        }

        @Override
        public JSONWriter startArray() {
            return write(generator::writeStartArray);
        }

        @Override
        public JSONWriter endArray() {
            return write(generator::writeEnd);
        }

        @Override
        public JSONWriter propertyName(final String name) {
            // Valid only inside an object; anywhere else the generator throws, and the error is
            // wrapped.
            return write(() -> generator.writeKey(name));
        }

        @Override
        public JSONWriter property(final String name, final String value) {
            return propertyName(name).value(value);
        }

        @Override
        public JSONWriter property(final String name, final Number value) {
            return propertyName(name).value(value);
        }

        @Override
        public JSONWriter property(final String name, final boolean value) {
            return propertyName(name).value(value);
        }

        @Override
        public JSONWriter value(final CharSequence value) {
            // A null string is written as JSON null.
            return value == null ? nullValue() : write(() -> generator.write(value.toString()));
        }

        @Override
        public JSONWriter value(final Number value) {
            if (value == null) {
                return nullValue();
            }
            // BigDecimal and BigInteger are written exactly.
            if (value instanceof BigDecimal) {
                return write(() -> generator.write((BigDecimal) value));
            }
            if (value instanceof BigInteger) {
                return write(() -> generator.write((BigInteger) value));
            }
            if (value instanceof Double || value instanceof Float) {
                // A Float is widened to double here, unlike the elements of a float array below.
                return value(value.doubleValue());
            }
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                // All boxed integral types go through the long overload.
                return value(value.longValue());
            }
            // Any other Number is converted through its decimal text; a toString() that is not a
            // decimal makes write() fail with JSONIOException.
            return write(() -> generator.write(new BigDecimal(value.toString())));
        }

        @Override
        public JSONWriter value(final long value) {
            return write(() -> generator.write(value));
        }

        @Override
        public JSONWriter value(final double value) {
            return write(() -> generator.write(value));
        }

        @Override
        public JSONWriter value(final boolean value) {
            return write(() -> generator.write(value));
        }

        @Override
        public JSONWriter value(final Reader value) {
            if (value == null) {
                return nullValue();
            }
            try {
                // The whole reader is read into memory and written as one string.
                return value(IOUtils.toString(value));
            } catch (IOException e) {
                throw new JSONIOException(e.getMessage(), e);
            }
        }

        @Override
        public JSONWriter value(final int[] values) {
            if (values == null) {
                return nullValue();
            }
            // A null array is written as null, an empty one as [].
            startArray();
            for (final int value : values) {
                value(value);
            }
            return endArray();
        }

        @Override
        public JSONWriter value(final byte[] values) {
            if (values == null) {
                return nullValue();
            }
            startArray();
            for (final byte value : values) {
                // Each byte widens to long and keeps its sign, so -1 is written as -1.
                value(value);
            }
            return endArray();
        }

        @Override
        public JSONWriter value(final float[] values) {
            if (values == null) {
                return nullValue();
            }
            startArray();
            for (final float value : values) {
                // the shortest decimal text of the float, not of its double widening
                value(new BigDecimal(Float.toString(value)));
            }
            return endArray();
        }

        @Override
        public JSONWriter value(final double[] values) {
            if (values == null) {
                return nullValue();
            }
            startArray();
            for (final double value : values) {
                // A NaN or infinite element fails the write.
                value(value);
            }
            return endArray();
        }

        @Override
        public JSONWriter nullValue() {
            return write(generator::writeNull);
        }

        @Override
        public JSONWriter append(final JSONToken token) {
            // Replays a token. The caller must supply tokens in a valid JSON order, otherwise the
            // generator's state check fails. The default case covers NULL_VALUE.
            switch (token.type()) {
            case START_OBJECT:
                return startObject();
            case END_OBJECT:
                return endObject();
            case START_ARRAY:
                return startArray();
            case END_ARRAY:
                return endArray();
            case PROPERTY_NAME:
                return propertyName(token.propertyName());
            case STRING_VALUE:
                return value(token.stringValue());
            case NUMERIC_VALUE:
                return value(token.numberValue());
            case BOOLEAN_VALUE:
                return value(token.booleanValue());
            default:
                return nullValue();
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                // JSONWriter's flush and close report I/O failures, so generator exceptions become
                // IOException here.
                generator.flush();
            } catch (JsonException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                generator.close();
            } catch (JsonException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
