/*
 * Stand-in for the database driver's JSON tree (no driver is used here): the value classes of
 * oracle.sql.json, their JSON text form and a binary format of our own. Written from the calls
 * of part 019.
 */
package oracle.jdbc.driver.json.tree;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.json.util.ByteArray;
import oracle.sql.NUMBER;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonDouble;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonNumber;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonTimestampTZ;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonVector;

/**
 * The value classes and the two serial forms of a JSON value.
 * <p>
 * The binary form is a 4-byte header ("JZB" and version 1) and one tagged value: a tag byte,
 * then the payload (big-endian): strings and keys as length and UTF-8 bytes, numbers as target
 * type, scale and unscaled bytes, objects and arrays as a count and their members.
 */
public final class JsonTree {

    private JsonTree() {
    }

    /**
     * null, true or false: the constants of OracleJsonValue, made here (and only there, so that
     * they exist before any value class is used).
     */
    public static OracleJsonValue scalar(OracleJsonValue.OracleJsonType type) {
        return new Scalar(type, type.name().toLowerCase(java.util.Locale.ROOT));
    }

    private static final byte[] MAGIC = { 'J', 'Z', 'B', 1 };

    private static final int T_NULL = 1, T_TRUE = 2, T_FALSE = 3, T_STRING = 4, T_DECIMAL = 5,
        T_DOUBLE = 6, T_FLOAT = 7, T_BINARY = 8, T_TIMESTAMP = 9, T_TIMESTAMPTZ = 10, T_DATE = 11,
        T_INTERVALDS = 12, T_INTERVALYM = 13, T_VECTOR = 14, T_OBJECT = 16, T_ARRAY = 17;

    // ------------------------------------------------------------------ values

    /**
     * null, true and false.
     */
    static final class Scalar implements OracleJsonValue {
        private final OracleJsonType type;
        private final String text;

        Scalar(OracleJsonType type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return type;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final class StringValue implements OracleJsonString {
        private final String value;

        public StringValue(String value) {
            this.value = value;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.STRING;
        }

        @Override
        public String getString() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StringValue && ((StringValue) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return quote(value);
        }
    }

    public static final class DecimalValue implements OracleJsonDecimal {
        private final BigDecimal value;
        private final TargetType target;

        public DecimalValue(BigDecimal value, TargetType target) {
            this.value = value;
            this.target = target;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.DECIMAL;
        }

        @Override
        public TargetType getTargetType() {
            return target;
        }

        @Override
        public NUMBER getNUMBER() {
            return new NUMBER(value);
        }

        @Override
        public int intValue() {
            return value.intValue();
        }

        @Override
        public long longValue() {
            return value.longValue();
        }

        @Override
        public double doubleValue() {
            return value.doubleValue();
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OracleJsonNumber && compareNumbers(this, (OracleJsonNumber) o) == 0;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(value.doubleValue());
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    public static final class DoubleValue implements OracleJsonDouble {
        private final double value;
        private final boolean isFloat;

        public DoubleValue(double value, boolean isFloat) {
            this.value = value;
            this.isFloat = isFloat;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return isFloat ? OracleJsonType.FLOAT : OracleJsonType.DOUBLE;
        }

        @Override
        public int intValue() {
            return (int) value;
        }

        @Override
        public long longValue() {
            return (long) value;
        }

        @Override
        public double doubleValue() {
            return value;
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return new BigDecimal(value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OracleJsonNumber && compareNumbers(this, (OracleJsonNumber) o) == 0;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(value);
        }

        @Override
        public String toString() {
            return Double.isFinite(value) ? Double.toString(value) : quote(Double.toString(value));
        }
    }

    /**
     * A date, a timestamp or a timestamp with time zone.
     */
    public static final class DateTimeValue implements OracleJsonTimestampTZ {
        /**
         * One class serves DATE, TIMESTAMP and TIMESTAMPTZ in this stub, so a date or a timestamp
         * is also an OracleJsonTimestampTZ, unlike the driver, where OracleJsonDate and
         * OracleJsonTimestamp are types of their own.
         */
        private final OracleJsonType type;
        private final OffsetDateTime value;

        public DateTimeValue(OracleJsonType type, OffsetDateTime value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return type;
        }

        @Override
        public OffsetDateTime getOffsetDateTime() {
            return value;
        }

        public LocalDateTime getLocalDateTime() {
            return value.toLocalDateTime();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DateTimeValue && ((DateTimeValue) o).value.isEqual(value);
        }

        @Override
        public int hashCode() {
            return value.toInstant().hashCode();
        }

        @Override
        public String toString() {
            return quote(type == OracleJsonType.TIMESTAMPTZ ? value.toString() : value.toLocalDateTime().toString());
        }
    }

    /**
     * A day-second interval (a Duration) or a year-month interval (a Period).
     */
    public static final class IntervalValue implements OracleJsonValue {
        /**
         * Both kinds of interval share this class and it implements only OracleJsonValue, unlike
         * the driver, which gives them the OracleJsonIntervalDS and OracleJsonIntervalYM types.
         */
        private final Object value;

        public IntervalValue(Object value) {
            this.value = value;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return value instanceof Duration ? OracleJsonType.INTERVALDS : OracleJsonType.INTERVALYM;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return quote(value.toString());
        }
    }

    public static final class VectorValue implements OracleJsonVector {
        private final float[] floats;
        private final byte[] bytes;

        public VectorValue(float[] floats, byte[] bytes) {
            this.floats = floats;
            this.bytes = bytes;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.VECTOR;
        }

        @Override
        public float[] getFloatArray() {
            if (floats != null) {
                return floats.clone();
            }
            float[] f = new float[bytes.length];
            for (int i = 0; i < f.length; i++) {
                f[i] = bytes[i];
            }
            return f;
        }

        @Override
        public byte[] getByteArray() {
            if (bytes != null) {
                return bytes.clone();
            }
            byte[] b = new byte[floats.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) floats[i];
            }
            return b;
        }

        @Override
        public VECTOR getVECTOR() {
            try {
                return floats != null ? VECTOR.ofFloat32Values(floats) : VECTOR.ofInt8Values(bytes);
            } catch (java.sql.SQLException e) {
                throw new OracleJsonException(e.getMessage(), e);
            }
        }

        int length() {
            return floats != null ? floats.length : bytes.length;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < length(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(floats != null ? Float.toString(floats[i]) : Byte.toString(bytes[i]));
            }
            return sb.append(']').toString();
        }
    }

    public static final class ObjectValue extends AbstractMap<String, OracleJsonValue> implements OracleJsonObject {
        private final LinkedHashMap<String, OracleJsonValue> map = new LinkedHashMap<>();

        public ObjectValue() {
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.OBJECT;
        }

        @Override
        public Set<Entry<String, OracleJsonValue>> entrySet() {
            return map.entrySet();
        }

        @Override
        public OracleJsonValue get(Object key) {
            return map.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return map.containsKey(key);
        }

        @Override
        public OracleJsonValue put(String key, OracleJsonValue value) {
            return map.put(key, value == null ? OracleJsonValue.NULL : value);
        }

        @Override
        public OracleJsonValue remove(Object key) {
            return map.remove(key);
        }

        @Override
        public OracleJsonValue put(String key, String value) {
            return put(key, value == null ? OracleJsonValue.NULL : new StringValue(value));
        }

        @Override
        public OracleJsonValue put(String key, int value) {
            return put(key, new DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.INT));
        }

        @Override
        public OracleJsonValue put(String key, long value) {
            return put(key, new DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.LONG));
        }

        @Override
        public OracleJsonValue put(String key, boolean value) {
            return put(key, value ? OracleJsonValue.TRUE : OracleJsonValue.FALSE);
        }

        private OracleJsonValue required(String key) {
            OracleJsonValue v = map.get(key);
            if (v == null) {
                throw new NullPointerException(key);
            }
            return v;
        }

        @Override
        public String getString(String key) {
            return required(key).asJsonString().getString();
        }

        @Override
        public String getString(String key, String defaultValue) {
            OracleJsonValue v = map.get(key);
            return v instanceof OracleJsonString ? ((OracleJsonString) v).getString() : defaultValue;
        }

        @Override
        public int getInt(String key) {
            return required(key).asJsonNumber().intValue();
        }

        @Override
        public int getInt(String key, int defaultValue) {
            OracleJsonValue v = map.get(key);
            return v instanceof OracleJsonNumber ? ((OracleJsonNumber) v).intValue() : defaultValue;
        }

        @Override
        public long getLong(String key) {
            return required(key).asJsonNumber().longValue();
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            OracleJsonValue v = map.get(key);
            return v == OracleJsonValue.TRUE ? true : v == OracleJsonValue.FALSE ? false : defaultValue;
        }

        @Override
        public OracleJsonObject getObject(String key) {
            OracleJsonValue v = map.get(key);
            return v == null ? null : v.asJsonObject();
        }

        @Override
        public OracleJsonArray getArray(String key) {
            OracleJsonValue v = map.get(key);
            return v == null ? null : v.asJsonArray();
        }

        @Override
        public boolean isNull(String key) {
            return required(key) == OracleJsonValue.NULL;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, OracleJsonValue> e : map.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(quote(e.getKey())).append(':').append(e.getValue());
            }
            return sb.append('}').toString();
        }
    }

    public static final class ArrayValue extends AbstractList<OracleJsonValue> implements OracleJsonArray {
        private final ArrayList<OracleJsonValue> list = new ArrayList<>();

        public ArrayValue() {
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.ARRAY;
        }

        @Override
        public OracleJsonValue get(int index) {
            return list.get(index);
        }

        @Override
        public int size() {
            return list.size();
        }

        @Override
        public void add(int index, OracleJsonValue value) {
            list.add(index, value == null ? OracleJsonValue.NULL : value);
        }

        @Override
        public OracleJsonValue set(int index, OracleJsonValue value) {
            return list.set(index, value == null ? OracleJsonValue.NULL : value);
        }

        @Override
        public OracleJsonValue remove(int index) {
            return list.remove(index);
        }

        @Override
        public OracleJsonObject getObject(int index) {
            return list.get(index).asJsonObject();
        }

        @Override
        public boolean add(String value) {
            return add(value == null ? OracleJsonValue.NULL : new StringValue(value));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(list.get(i));
            }
            return sb.append(']').toString();
        }
    }

    // ------------------------------------------------------------------ comparison

    /**
     * Numeric order of two numbers, whatever their kind.
     */
    public static int compareNumbers(OracleJsonNumber a, OracleJsonNumber b) {
        if (a instanceof DecimalValue && b instanceof DecimalValue) {
            return a.bigDecimalValue().compareTo(b.bigDecimalValue());
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
            return Double.compare(x, y);
        }
        return new BigDecimal(x).compareTo(new BigDecimal(y));
    }

    // ------------------------------------------------------------------ text

    static String quote(String s) {
        return Json.createValue(s).toString();
    }

    /**
     * Parses JSON text. A whole number gets the INT or LONG target type when it fits; any other
     * number has none.
     */
    public static OracleJsonValue parseText(Reader reader) {
        try (JsonReader r = Json.createReader(reader)) {
            return fromJakarta(r.readValue());
        } catch (jakarta.json.JsonException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }

    public static OracleJsonValue fromJakarta(JsonValue v) {
        switch (v.getValueType()) {
            case NULL: return OracleJsonValue.NULL;
            case TRUE: return OracleJsonValue.TRUE;
            case FALSE: return OracleJsonValue.FALSE;
            case STRING: return new StringValue(((JsonString) v).getString());
            case NUMBER: return number(((JsonNumber) v).bigDecimalValue());
            case ARRAY: {
                ArrayValue a = new ArrayValue();
                for (JsonValue item : (JsonArray) v) {
                    a.add(fromJakarta(item));
                }
                return a;
            }
            default: {
                ObjectValue o = new ObjectValue();
                for (Map.Entry<String, JsonValue> e : ((JsonObject) v).entrySet()) {
                    o.put(e.getKey(), fromJakarta(e.getValue()));
                }
                return o;
            }
        }
    }

    static OracleJsonValue number(BigDecimal d) {
        OracleJsonDecimal.TargetType target = null;
        if (d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0) {
            try {
                BigInteger i = d.toBigIntegerExact();
                if (i.bitLength() < 32) {
                    target = OracleJsonDecimal.TargetType.INT;
                } else if (i.bitLength() < 64) {
                    target = OracleJsonDecimal.TargetType.LONG;
                }
            } catch (ArithmeticException e) {
                target = null;
            }
        }
        return new DecimalValue(d, target);
    }

    /**
     * The value as a jakarta.json value; the extra scalar types become their JSON text form.
     */
    public static JsonValue toJakarta(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
            case NULL: return JsonValue.NULL;
            case TRUE: return JsonValue.TRUE;
            case FALSE: return JsonValue.FALSE;
            case STRING: return Json.createValue(v.asJsonString().getString());
            case DECIMAL: return Json.createValue(v.asJsonNumber().bigDecimalValue());
            case DOUBLE:
            case FLOAT: {
                double d = v.asJsonNumber().doubleValue();
                return Double.isFinite(d) ? Json.createValue(d) : Json.createValue(Double.toString(d));
            }
            case OBJECT: {
                JsonObjectBuilder b = Json.createObjectBuilder();
                for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                    b.add(e.getKey(), toJakarta(e.getValue()));
                }
                return b.build();
            }
            case ARRAY: {
                JsonArrayBuilder b = Json.createArrayBuilder();
                for (OracleJsonValue item : v.asJsonArray()) {
                    b.add(toJakarta(item));
                }
                return b.build();
            }
            case VECTOR: {
                try (JsonReader r = Json.createReader(new StringReader(v.toString()))) {
                    return r.readArray();
                }
            }
            case BINARY: return Json.createValue(v.asJsonBinary().getString());
            default: {
                String text = v.toString();
                return Json.createValue(text.substring(1, text.length() - 1));
            }
        }
    }

    // ------------------------------------------------------------------ binary

    public static boolean isBinary(byte[] image) {
        return image != null && image.length > MAGIC.length && image[0] == MAGIC[0]
            && image[1] == MAGIC[1] && image[2] == MAGIC[2] && image[3] == MAGIC[3];
    }

    public static byte[] encode(OracleJsonValue value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            write(out, value);
        } catch (IOException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    public static OracleJsonValue decode(ByteBuffer buffer) {
        byte[] image = new byte[buffer.remaining()];
        buffer.get(image);
        if (!isBinary(image)) {
            throw new OracleJsonException("not a binary JSON value");
        }
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(image, MAGIC.length,
                                                                                      image.length - MAGIC.length))) {
            return read(in);
        } catch (IOException e) {
            throw new OracleJsonException("bad binary JSON value: " + e.getMessage(), e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("negative length");
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static void write(DataOutputStream out, OracleJsonValue v) throws IOException {
        switch (v.getOracleJsonType()) {
            case NULL: out.write(T_NULL); break;
            case TRUE: out.write(T_TRUE); break;
            case FALSE: out.write(T_FALSE); break;
            case STRING:
                out.write(T_STRING);
                writeBytes(out, v.asJsonString().getString().getBytes(StandardCharsets.UTF_8));
                break;
            case DECIMAL: {
                OracleJsonDecimal d = v.asJsonDecimal();
                out.write(T_DECIMAL);
                out.write(d.getTargetType() == null ? 0 : d.getTargetType().ordinal() + 1);
                out.writeInt(d.bigDecimalValue().scale());
                writeBytes(out, d.bigDecimalValue().unscaledValue().toByteArray());
                break;
            }
            case DOUBLE:
                out.write(T_DOUBLE);
                out.writeDouble(v.asJsonNumber().doubleValue());
                break;
            case FLOAT:
                out.write(T_FLOAT);
                out.writeFloat((float) v.asJsonNumber().doubleValue());
                break;
            case BINARY:
                out.write(T_BINARY);
                out.writeBoolean(v.asJsonBinary().isId());
                writeBytes(out, v.asJsonBinary().getBytes());
                break;
            case DATE:
            case TIMESTAMP:
            case TIMESTAMPTZ: {
                OffsetDateTime t = ((DateTimeValue) v).getOffsetDateTime();
                OracleJsonValue.OracleJsonType type = v.getOracleJsonType();
                out.write(type == OracleJsonValue.OracleJsonType.DATE ? T_DATE : type == OracleJsonValue.OracleJsonType.TIMESTAMP ? T_TIMESTAMP : T_TIMESTAMPTZ);
                out.writeLong(t.toEpochSecond());
                out.writeInt(t.getNano());
                out.writeInt(t.getOffset().getTotalSeconds());
                break;
            }
            case INTERVALDS: {
                Duration d = (Duration) ((IntervalValue) v).getValue();
                out.write(T_INTERVALDS);
                out.writeLong(d.getSeconds());
                out.writeInt(d.getNano());
                break;
            }
            case INTERVALYM: {
                Period p = (Period) ((IntervalValue) v).getValue();
                out.write(T_INTERVALYM);
                out.writeInt(p.getYears());
                out.writeInt(p.getMonths());
                break;
            }
            case VECTOR: {
                VectorValue vec = (VectorValue) v;
                out.write(T_VECTOR);
                out.writeBoolean(vec.floats != null);
                out.writeInt(vec.length());
                for (int i = 0; i < vec.length(); i++) {
                    if (vec.floats != null) {
                        out.writeFloat(vec.floats[i]);
                    } else {
                        out.writeByte(vec.bytes[i]);
                    }
                }
                break;
            }
            case OBJECT: {
                out.write(T_OBJECT);
                out.writeInt(v.asJsonObject().size());
                for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                    writeBytes(out, e.getKey().getBytes(StandardCharsets.UTF_8));
                    write(out, e.getValue());
                }
                break;
            }
            case ARRAY: {
                out.write(T_ARRAY);
                out.writeInt(v.asJsonArray().size());
                for (OracleJsonValue item : v.asJsonArray()) {
                    write(out, item);
                }
                break;
            }
            default:
                throw new IOException("unknown type " + v.getOracleJsonType());
        }
    }

    private static OracleJsonValue read(DataInputStream in) throws IOException {
        int tag = in.read();
        switch (tag) {
            case T_NULL: return OracleJsonValue.NULL;
            case T_TRUE: return OracleJsonValue.TRUE;
            case T_FALSE: return OracleJsonValue.FALSE;
            case T_STRING: return new StringValue(new String(readBytes(in), StandardCharsets.UTF_8));
            case T_DECIMAL: {
                int target = in.read();
                int scale = in.readInt();
                BigDecimal d = new BigDecimal(new BigInteger(readBytes(in)), scale);
                return new DecimalValue(d, target == 0 ? null : OracleJsonDecimal.TargetType.values()[target - 1]);
            }
            case T_DOUBLE: return new DoubleValue(in.readDouble(), false);
            case T_FLOAT: return new DoubleValue(in.readFloat(), true);
            case T_BINARY: {
                boolean id = in.readBoolean();
                return new OracleJsonBinaryImpl(readBytes(in), id);
            }
            case T_DATE:
            case T_TIMESTAMP:
            case T_TIMESTAMPTZ: {
                long seconds = in.readLong();
                int nanos = in.readInt();
                ZoneOffset offset = ZoneOffset.ofTotalSeconds(in.readInt());
                OffsetDateTime t = OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), offset);
                OracleJsonValue.OracleJsonType type = tag == T_DATE ? OracleJsonValue.OracleJsonType.DATE
                    : tag == T_TIMESTAMP ? OracleJsonValue.OracleJsonType.TIMESTAMP
                    : OracleJsonValue.OracleJsonType.TIMESTAMPTZ;
                return new DateTimeValue(type, t);
            }
            case T_INTERVALDS: return new IntervalValue(Duration.ofSeconds(in.readLong(), in.readInt()));
            case T_INTERVALYM: return new IntervalValue(Period.of(in.readInt(), in.readInt(), 0));
            case T_VECTOR: {
                boolean floats = in.readBoolean();
                int n = in.readInt();
                if (floats) {
                    float[] f = new float[n];
                    for (int i = 0; i < n; i++) {
                        f[i] = in.readFloat();
                    }
                    return new VectorValue(f, null);
                }
                byte[] b = new byte[n];
                in.readFully(b);
                return new VectorValue(null, b);
            }
            case T_OBJECT: {
                int n = in.readInt();
                ObjectValue o = new ObjectValue();
                for (int i = 0; i < n; i++) {
                    String key = new String(readBytes(in), StandardCharsets.UTF_8);
                    o.put(key, read(in));
                }
                return o;
            }
            case T_ARRAY: {
                int n = in.readInt();
                ArrayValue a = new ArrayValue();
                for (int i = 0; i < n; i++) {
                    a.add(read(in));
                }
                return a;
            }
            default:
                throw new IOException("unknown tag " + tag);
        }
    }

    /**
     * Hexadecimal text of bytes, upper case.
     */
    static String hex(byte[] bytes) {
        return ByteArray.rawToHex(bytes);
    }
}
