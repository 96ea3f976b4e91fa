/*
 * Stand-in for the database driver's JSON event parser (see JsonTree): walks a value tree and
 * reports it as parser events.
 */
package oracle.jdbc.driver.json.tree;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

/**
 * Events of one value tree, in document order.
 */
public class TreeParser implements OracleJsonParser {

    /**
     * A container being walked: its entries (objects) or items (arrays).
     */
    private static final class Frame {
        final OracleJsonValue container;
        final Iterator<?> it;
        OracleJsonValue pendingValue;

        Frame(OracleJsonValue container, Iterator<?> it) {
            this.container = container;
            this.it = it;
        }
    }

    protected final OracleJsonValue root;
    private final Deque<Frame> stack = new ArrayDeque<>();
    private boolean started;
    private boolean done;
    private Event event;
    private String key;
    private OracleJsonValue value;

    public TreeParser(OracleJsonValue root) {
        this.root = root;
    }

    /**
     * Starts again before the root value.
     */
    public void reset() {
        stack.clear();
        started = false;
        done = false;
        event = null;
        key = null;
        value = null;
    }

    /**
     * Positioned just inside the root object, moves to the entry with the given key so that the
     * next event is its value; false (and nothing moved) when the root has no such key.
     */
    public boolean toEntry(String name) {
        Frame top = stack.peek();
        if (top == null || stack.size() != 1 || !(top.container instanceof Map)) {
            return false;
        }
        OracleJsonValue v = root.asJsonObject().get(name);
        if (v == null) {
            return false;
        }
        top.pendingValue = v;
        return true;
    }

    @Override
    public boolean hasNext() {
        if (!started) {
            return true;
        }
        return !done;
    }

    @Override
    public Event next() {
        if (!started) {
            started = true;
            return start(root);
        }
        Frame top = stack.peek();
        if (top == null) {
            throw new NoSuchElementException();
        }
        if (top.pendingValue != null) {
            OracleJsonValue v = top.pendingValue;
            top.pendingValue = null;
            return start(v);
        }
        if (top.it.hasNext()) {
            Object item = top.it.next();
            if (item instanceof Map.Entry) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, OracleJsonValue> e = (Map.Entry<String, OracleJsonValue>) item;
                top.pendingValue = e.getValue();
                key = e.getKey();
                value = null;
                return event = Event.KEY_NAME;
            }
            return start((OracleJsonValue) item);
        }
        stack.pop();
        if (stack.isEmpty()) {
            done = true;
        }
        value = top.container;
        return event = top.container instanceof Map ? Event.END_OBJECT : Event.END_ARRAY;
    }

    private Event start(OracleJsonValue v) {
        value = v;
        switch (v.getOracleJsonType()) {
            case OBJECT:
                stack.push(new Frame(v, v.asJsonObject().entrySet().iterator()));
                return event = Event.START_OBJECT;
            case ARRAY:
                stack.push(new Frame(v, v.asJsonArray().iterator()));
                return event = Event.START_ARRAY;
            default:
                if (stack.isEmpty()) {
                    done = true;
                }
                return event = scalarEvent(v);
        }
    }

    private static Event scalarEvent(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
            case NULL: return Event.VALUE_NULL;
            case TRUE: return Event.VALUE_TRUE;
            case FALSE: return Event.VALUE_FALSE;
            case STRING: return Event.VALUE_STRING;
            case DECIMAL: return Event.VALUE_DECIMAL;
            case DOUBLE: return Event.VALUE_DOUBLE;
            case FLOAT: return Event.VALUE_FLOAT;
            case BINARY: return Event.VALUE_BINARY;
            case DATE: return Event.VALUE_DATE;
            case TIMESTAMP: return Event.VALUE_TIMESTAMP;
            case TIMESTAMPTZ: return Event.VALUE_TIMESTAMPTZ;
            case INTERVALDS: return Event.VALUE_INTERVALDS;
            case INTERVALYM: return Event.VALUE_INTERVALYM;
            default: return Event.VALUE_VECTOR;
        }
    }

    @Override
    public String getString() {
        if (event == Event.KEY_NAME) {
            return key;
        }
        switch (value.getOracleJsonType()) {
            case STRING: return value.asJsonString().getString();
            case BINARY: return value.asJsonBinary().getString();
            case INTERVALDS:
            case INTERVALYM: return ((JsonTree.IntervalValue) value).getValue().toString();
            case DATE:
            case TIMESTAMP:
            case TIMESTAMPTZ: {
                String text = value.toString();
                return text.substring(1, text.length() - 1);
            }
            default: return value.toString();
        }
    }

    private void number() {
        if (value == null || !(value instanceof oracle.sql.json.OracleJsonNumber)) {
            throw new IllegalStateException("not a number: " + event);
        }
    }

    @Override
    public int getInt() {
        number();
        return value.asJsonNumber().intValue();
    }

    @Override
    public long getLong() {
        number();
        return value.asJsonNumber().longValue();
    }

    @Override
    public double getDouble() {
        number();
        return value.asJsonNumber().doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal() {
        number();
        return value.asJsonNumber().bigDecimalValue();
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        if (!(value instanceof JsonTree.DateTimeValue)) {
            throw new IllegalStateException("not a date: " + event);
        }
        return ((JsonTree.DateTimeValue) value).getLocalDateTime();
    }

    @Override
    public OffsetDateTime getOffsetDateTime() {
        if (!(value instanceof JsonTree.DateTimeValue)) {
            throw new IllegalStateException("not a date: " + event);
        }
        return ((JsonTree.DateTimeValue) value).getOffsetDateTime();
    }

    @Override
    public OracleJsonValue getValue() {
        if (event == Event.START_OBJECT || event == Event.START_ARRAY) {
            OracleJsonValue container = value;
            skip();
            return container;
        }
        if (event == Event.KEY_NAME || event == Event.END_OBJECT || event == Event.END_ARRAY) {
            throw new OracleJsonException("no value at " + event);
        }
        return value;
    }

    private void skip() {
        Frame top = stack.pop();
        if (stack.isEmpty()) {
            done = true;
        }
        event = top.container instanceof Map ? Event.END_OBJECT : Event.END_ARRAY;
    }

    /**
     * This stub skips only when the current event is START_ARRAY. The driver's parser also skips
     * from anywhere inside an array, moving to that array's END_ARRAY. Here that case does
     * nothing.
     */
    @Override
    public void skipArray() {
        if (event == Event.START_ARRAY) {
            skip();
        }
    }

    /**
     * Likewise, this stub skips only when the current event is START_OBJECT. The driver's parser
     * also skips from inside an object to its END_OBJECT, and here that case does nothing.
     */
    @Override
    public void skipObject() {
        if (event == Event.START_OBJECT) {
            skip();
        }
    }

    @Override
    public void close() {
        stack.clear();
        done = true;
    }
}
