/*
 * Stand-in for the Oracle JDBC driver's VECTOR: a vector of INT8, FLOAT32, FLOAT64 or BINARY
 * (bit) dimensions, dense or sparse. Dense values are kept per dimension; sparse ones as the
 * dimension count with the indices and values of the set dimensions. The text form is the JSON
 * array "[v1,v2,...]" (dense; BINARY as its packed unsigned bytes) or "[length,[indices],[values]]"
 * (sparse; BINARY without values). Its bytes are the values packed by type (1, 4 or 8 bytes a
 * value, BINARY 8 dimensions a byte), a sparse vector's preceded by the length, the count and the
 * indices; an empty vector has none.
 */
package oracle.sql;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.BitSet;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonReader;

import oracle.jdbc.OracleType;

public class VECTOR extends Datum {
    private final OracleType type;
    private final int length;
    /** Indices of the set dimensions of a sparse vector, null for a dense one. */
    private final int[] indices;
    /** Dense: one value a dimension; sparse: one value an index. */
    private final double[] values;

    private VECTOR(OracleType type, int length, int[] indices, double[] values) {
        // These bytes follow the layout in the class comment, unlike the driver's VECTOR, which
        // holds the database's own vector format.
        super(pack(type, length, indices, values));
        this.type = type;
        this.length = length;
        this.indices = indices;
        this.values = values;
    }

    /** INT8 values from a byte[] or a SparseByteArray. */
    public static VECTOR ofInt8Values(Object values) throws SQLException {
        if (values instanceof byte[]) {
            return dense(OracleType.VECTOR_INT8, widen((byte[]) values));
        }
        if (values instanceof SparseByteArray) {
            SparseByteArray s = (SparseByteArray) values;
            return new VECTOR(OracleType.VECTOR_INT8, s.length, s.indices.clone(), widen(s.values));
        }
        throw unsupported(values);
    }

    /** FLOAT32 values from a float[] or a SparseFloatArray. */
    public static VECTOR ofFloat32Values(Object values) throws SQLException {
        if (values instanceof float[]) {
            return dense(OracleType.VECTOR_FLOAT32, widen((float[]) values));
        }
        if (values instanceof SparseFloatArray) {
            SparseFloatArray s = (SparseFloatArray) values;
            return new VECTOR(OracleType.VECTOR_FLOAT32, s.length, s.indices.clone(), widen(s.values));
        }
        throw unsupported(values);
    }

    /** BINARY values from a boolean[] (one a dimension) or a SparseBooleanArray. */
    public static VECTOR ofBinaryValues(Object values) throws SQLException {
        if (values instanceof boolean[]) {
            boolean[] bits = (boolean[]) values;
            double[] dense = new double[bits.length];
            for (int i = 0; i < bits.length; i++) {
                dense[i] = bits[i] ? 1 : 0;
            }
            return dense(OracleType.VECTOR_BINARY, dense);
        }
        if (values instanceof SparseBooleanArray) {
            SparseBooleanArray s = (SparseBooleanArray) values;
            double[] ones = new double[s.indices.length];
            java.util.Arrays.fill(ones, 1);
            return new VECTOR(OracleType.VECTOR_BINARY, s.length, s.indices.clone(), ones);
        }
        throw unsupported(values);
    }

    /** A FLOAT64 vector from its text form, as a database returns a VECTOR column read as text. */
    public static VECTOR fromText(String text) throws SQLException {
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            JsonArray parsed = reader.readArray();
            if (parsed.size() == 3 && parsed.get(1) instanceof JsonArray && parsed.get(2) instanceof JsonArray) {
                int[] idx = parsed.getJsonArray(1).getValuesAs(JsonNumber.class).stream()
                        .mapToInt(JsonNumber::intValue).toArray();
                return new VECTOR(OracleType.VECTOR_FLOAT64, parsed.getInt(0), idx, numbers(parsed.getJsonArray(2)));
            }
            return dense(OracleType.VECTOR_FLOAT64, numbers(parsed));
        } catch (JsonException | ClassCastException e) {
            throw new SQLException("Invalid VECTOR text: " + text, e);
        }
    }

    private static double[] numbers(JsonArray array) {
        return array.getValuesAs(JsonNumber.class).stream().mapToDouble(JsonNumber::doubleValue).toArray();
    }

    private static VECTOR dense(OracleType type, double[] values) {
        return new VECTOR(type, values.length, null, values);
    }

    private static SQLException unsupported(Object values) {
        return new SQLException("Unsupported VECTOR input: " + (values == null ? "null" : values.getClass().getName()));
    }

    public OracleType getType() throws SQLException {
        return type;
    }

    public boolean isSparse() {
        return indices != null;
    }

    private double[] denseValues() {
        if (indices == null) {
            return values;
        }
        double[] dense = new double[length];
        for (int i = 0; i < indices.length; i++) {
            dense[indices[i]] = values[i];
        }
        return dense;
    }

    /** INT8 values, or for BINARY the dimensions packed 8 a byte (first dimension in the high bit). */
    public byte[] toByteArray() {
        double[] dense = denseValues();
        if (type == OracleType.VECTOR_BINARY) {
            byte[] packed = new byte[(dense.length + 7) / 8];
            for (int i = 0; i < dense.length; i++) {
                if (dense[i] != 0) {
                    packed[i / 8] |= (byte) (0x80 >>> (i % 8));
                }
            }
            return packed;
        }
        byte[] bytes = new byte[dense.length];
        for (int i = 0; i < dense.length; i++) {
            bytes[i] = (byte) dense[i];
        }
        return bytes;
    }

    public float[] toFloatArray() {
        double[] dense = denseValues();
        float[] floats = new float[dense.length];
        for (int i = 0; i < dense.length; i++) {
            floats[i] = (float) dense[i];
        }
        return floats;
    }

    public double[] toDoubleArray() {
        return denseValues().clone();
    }

    public SparseByteArray toSparseByteArray() {
        byte[] vals = new byte[values.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = (byte) values[i];
        }
        return isSparse() ? SparseByteArray.of(length, indices, vals) : null;
    }

    public SparseFloatArray toSparseFloatArray() {
        float[] vals = new float[values.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = (float) values[i];
        }
        return isSparse() ? SparseFloatArray.of(length, indices, vals) : null;
    }

    public SparseDoubleArray toSparseDoubleArray() {
        return isSparse() ? SparseDoubleArray.of(length, indices, values) : null;
    }

    public SparseBooleanArray toSparseBooleanArray() {
        return isSparse() ? SparseBooleanArray.of(length, indices) : null;
    }

    @Override
    public boolean isConvertibleTo(Class<?> type) {
        return type == String.class;
    }

    @Override
    public String stringValue() {
        StringBuilder text = new StringBuilder("[");
        if (isSparse()) {
            text.append(length).append(",[");
            for (int i = 0; i < indices.length; i++) {
                text.append(i == 0 ? "" : ",").append(indices[i]);
            }
            text.append(']');
            if (type != OracleType.VECTOR_BINARY) {
                text.append(",[");
                appendValues(text, values);
                text.append(']');
            }
        } else if (type == OracleType.VECTOR_BINARY) {
            byte[] packed = toByteArray();
            for (int i = 0; i < packed.length; i++) {
                text.append(i == 0 ? "" : ",").append(packed[i] & 0xFF);
            }
        } else {
            appendValues(text, values);
        }
        return text.append(']').toString();
    }

    private void appendValues(StringBuilder text, double[] vals) {
        for (int i = 0; i < vals.length; i++) {
            text.append(i == 0 ? "" : ",");
            if (type == OracleType.VECTOR_INT8) {
                text.append((int) vals[i]);
            } else if (type == OracleType.VECTOR_FLOAT32) {
                text.append((float) vals[i]);
            } else {
                text.append(vals[i]);
            }
        }
    }

    @Override
    public Object toJdbc() {
        return stringValue();
    }

    @Override
    public String toString() {
        return stringValue();
    }

    private static byte[] pack(OracleType type, int length, int[] indices, double[] values) {
        int width = type == OracleType.VECTOR_INT8 ? 1 : type == OracleType.VECTOR_FLOAT32 ? 4 : 8;
        if (indices == null && type == OracleType.VECTOR_BINARY) {
            BitSet bits = new BitSet(length);
            for (int i = 0; i < length; i++) {
                bits.set(i, values[i] != 0);
            }
            byte[] packed = new byte[(length + 7) / 8];
            byte[] set = bits.toByteArray();
            System.arraycopy(set, 0, packed, 0, set.length);
            return packed;
        }
        int count = indices == null ? values.length : indices.length;
        ByteBuffer buffer = ByteBuffer.allocate((indices == null ? 0 : 8 + 4 * count)
                + (type == OracleType.VECTOR_BINARY ? 0 : width * count));
        if (indices != null) {
            buffer.putInt(length).putInt(count);
            for (int index : indices) {
                buffer.putInt(index);
            }
        }
        if (type != OracleType.VECTOR_BINARY) {
            for (double v : values) {
                if (width == 1) {
                    buffer.put((byte) v);
                } else if (width == 4) {
                    buffer.putFloat((float) v);
                } else {
                    buffer.putDouble(v);
                }
            }
        }
        return buffer.array();
    }

    private static double[] widen(byte[] values) {
        double[] d = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            d[i] = values[i];
        }
        return d;
    }

    private static double[] widen(float[] values) {
        double[] d = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            d[i] = values[i];
        }
        return d;
    }

    /** A sparse INT8 vector: the dimension count, the set indices and their values. */
    public static final class SparseByteArray {
        private final int length;
        private final int[] indices;
        private final byte[] values;

        private SparseByteArray(int length, int[] indices, byte[] values) {
            this.length = length;
            this.indices = indices;
            this.values = values;
        }

        public static SparseByteArray of(int length, int[] indices, byte[] values) {
            check(length, indices, values.length);
            return new SparseByteArray(length, indices.clone(), values.clone());
        }

        public int length() {
            return length;
        }

        public int[] indices() {
            return indices.clone();
        }

        public byte[] values() {
            return values.clone();
        }
    }

    /** A sparse FLOAT32 vector: the dimension count, the set indices and their values. */
    public static final class SparseFloatArray {
        private final int length;
        private final int[] indices;
        private final float[] values;

        private SparseFloatArray(int length, int[] indices, float[] values) {
            this.length = length;
            this.indices = indices;
            this.values = values;
        }

        public static SparseFloatArray of(int length, int[] indices, float[] values) {
            check(length, indices, values.length);
            return new SparseFloatArray(length, indices.clone(), values.clone());
        }

        public int length() {
            return length;
        }

        public int[] indices() {
            return indices.clone();
        }

        public float[] values() {
            return values.clone();
        }
    }

    /** A sparse FLOAT64 vector: the dimension count, the set indices and their values. */
    public static final class SparseDoubleArray {
        private final int length;
        private final int[] indices;
        private final double[] values;

        private SparseDoubleArray(int length, int[] indices, double[] values) {
            this.length = length;
            this.indices = indices;
            this.values = values;
        }

        public static SparseDoubleArray of(int length, int[] indices, double[] values) {
            check(length, indices, values.length);
            return new SparseDoubleArray(length, indices.clone(), values.clone());
        }

        public int length() {
            return length;
        }

        public int[] indices() {
            return indices.clone();
        }

        public double[] values() {
            return values.clone();
        }
    }

    /** A sparse BINARY vector: the dimension count and the indices of the set bits. */
    public static final class SparseBooleanArray {
        private final int length;
        private final int[] indices;

        private SparseBooleanArray(int length, int[] indices) {
            this.length = length;
            this.indices = indices;
        }

        public static SparseBooleanArray of(int length, int[] indices) {
            check(length, indices, indices.length);
            return new SparseBooleanArray(length, indices.clone());
        }

        public int length() {
            return length;
        }

        public int[] indices() {
            return indices.clone();
        }
    }

    private static void check(int length, int[] indices, int valueCount) {
        if (length < 0 || indices.length != valueCount) {
            throw new IllegalArgumentException("indices and values differ in number");
        }
        for (int index : indices) {
            if (index < 0 || index >= length) {
                throw new IllegalArgumentException("index " + index + " outside the vector's " + length + " dimensions");
            }
        }
    }
}
