/*
 * Stand-in for the database driver's JSON generators (see JsonTree): builds the value tree and,
 * on close, writes it as JSON text or in the binary form.
 */
package oracle.jdbc.driver.json.tree;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

/**
 * Collects one value; close() hands it to the output.
 */
public class TreeGenerator implements OracleJsonGenerator {

    private final Writer textOut;
    private final OutputStream binaryOut;
    private final Deque<OracleJsonValue> stack = new ArrayDeque<>();
    private String pendingKey;
    private OracleJsonValue result;
    private boolean closed;

    private TreeGenerator(Writer textOut, OutputStream binaryOut) {
        this.textOut = textOut;
        this.binaryOut = binaryOut;
    }

    public static TreeGenerator text(Writer out) {
        return new TreeGenerator(out, null);
    }

    public static TreeGenerator binary(OutputStream out) {
        return new TreeGenerator(null, out);
    }

    private OracleJsonGenerator add(OracleJsonValue v) {
        OracleJsonValue parent = stack.peek();
        if (parent == null) {
            if (result != null) {
                throw new OracleJsonException("a generator writes one value");
            }
            result = v;
        } else if (parent instanceof JsonTree.ObjectValue) {
            if (pendingKey == null) {
                throw new OracleJsonException("a value in an object needs a key");
            }
            parent.asJsonObject().put(pendingKey, v);
            pendingKey = null;
        } else {
            parent.asJsonArray().add(v);
        }
        return this;
    }

    private OracleJsonGenerator start(OracleJsonValue container) {
        add(container);
        stack.push(container);
        return this;
    }

    @Override
    public OracleJsonGenerator writeStartObject() {
        return start(new JsonTree.ObjectValue());
    }

    @Override
    public OracleJsonGenerator writeStartArray() {
        return start(new JsonTree.ArrayValue());
    }

    /**
     * This stub accepts a key in any context, even outside an object, where the driver's generator
     * rejects it.
     */
    @Override
    public OracleJsonGenerator writeKey(String key) {
        pendingKey = key;
        return this;
    }

    @Override
    public OracleJsonGenerator write(String value) {
        return add(value == null ? OracleJsonValue.NULL : new JsonTree.StringValue(value));
    }

    @Override
    public OracleJsonGenerator write(int value) {
        return add(new JsonTree.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.INT));
    }

    @Override
    public OracleJsonGenerator write(long value) {
        return add(new JsonTree.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.LONG));
    }

    @Override
    public OracleJsonGenerator write(double value) {
        return add(new JsonTree.DoubleValue(value, false));
    }

    @Override
    public OracleJsonGenerator write(boolean value) {
        return add(value ? OracleJsonValue.TRUE : OracleJsonValue.FALSE);
    }

    @Override
    public OracleJsonGenerator write(BigDecimal value) {
        return add(new JsonTree.DecimalValue(value, OracleJsonDecimal.TargetType.DECIMAL));
    }

    @Override
    public OracleJsonGenerator write(byte[] value) {
        return add(new OracleJsonBinaryImpl(value, false));
    }

    @Override
    public OracleJsonGenerator write(OffsetDateTime value) {
        return add(new JsonTree.DateTimeValue(OracleJsonValue.OracleJsonType.TIMESTAMPTZ, value));
    }

    @Override
    public OracleJsonGenerator write(Duration value) {
        return add(new JsonTree.IntervalValue(value));
    }

    @Override
    public OracleJsonGenerator write(OracleJsonValue value) {
        return add(value);
    }

    @Override
    public OracleJsonGenerator writeId(byte[] value) {
        return add(new OracleJsonBinaryImpl(value, true));
    }

    @Override
    public OracleJsonGenerator writeNull() {
        return add(OracleJsonValue.NULL);
    }

    @Override
    public OracleJsonGenerator writeEnd() {
        if (stack.isEmpty()) {
            throw new OracleJsonException("writeEnd without a start");
        }
        stack.pop();
        return this;
    }

    /**
     * This stub writes nothing until close, when it writes the whole tree in one call. It then
     * flushes the writer or stream but leaves it open, unlike the driver's generator, whose close
     * also closes the underlying output.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!stack.isEmpty() || result == null) {
            throw new OracleJsonException("incomplete JSON value");
        }
        try {
            if (textOut != null) {
                textOut.write(result.toString());
                textOut.flush();
            } else {
                binaryOut.write(JsonTree.encode(result));
                binaryOut.flush();
            }
        } catch (IOException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }
}
