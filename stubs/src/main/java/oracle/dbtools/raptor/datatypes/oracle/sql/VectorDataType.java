/*
 * Stand-in for the SQL command-line tool's data-type library: the VECTOR type and its aliases.
 * Its typed value is an oracle.sql.VECTOR of the type's format (from TYPE_CODE: -106 INT8,
 * -107 FLOAT32, -108 FLOAT64 and -105 (any format, taken as FLOAT64), -109 BINARY), made from a
 * VECTOR, its text form "[...]" (dense, or sparse "[length,[indices],[values]]"), a List of numbers
 * (and for sparse vectors nested lists), or a float[]/double[]/byte[]. While JSON is read element
 * by element, the type collects the elements (addElement), nested arrays included
 * (startNestedArray/endNestedArray), until takeElements hands them over.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleTypes;
import oracle.sql.VECTOR;

public class VectorDataType extends DataType {
    private final Deque<List<Object>> open = new ArrayDeque<>();
    private List<Object> elements = new ArrayList<>();

    public VectorDataType(TypeMetadata metadata) {
        super(metadata);
    }

    private int format() {
        Integer code = getTypeMetadata().get_type_code();
        return code != null && code <= OracleTypes.VECTOR && code >= OracleTypes.VECTOR_BINARY ? code
                : OracleTypes.VECTOR;
    }

    @Override
    public int getSqlDataType(ValueType valueType) {
        return format();
    }

    /** Starts collecting elements of a new value. */
    public void startElements() {
        open.clear();
        elements = new ArrayList<>();
    }

    public void addElement(String text) {
        List<Object> target = open.isEmpty() ? elements : open.peek();
        target.add(Double.valueOf(text.trim()));
    }

    public void startNestedArray() {
        List<Object> nested = new ArrayList<>();
        (open.isEmpty() ? elements : open.peek()).add(nested);
        open.push(nested);
    }

    public void endNestedArray() {
        open.poll();
    }

    /** The elements collected since startElements. */
    public List<Object> takeElements() {
        List<Object> taken = elements;
        startElements();
        return taken;
    }

    @Override
    protected Object toTypedValue(Object value) {
        try {
            if (value instanceof VECTOR) {
                return value;
            }
            if (value instanceof CharSequence) {
                return of(VECTOR.fromText(value.toString()));
            }
            if (value instanceof List) {
                return of(VECTOR.fromText(text((List<?>) value)));
            }
            if (value instanceof float[]) {
                return format() == OracleTypes.VECTOR_FLOAT32 ? VECTOR.ofFloat32Values(value)
                        : of(VECTOR.ofFloat32Values(value));
            }
            if (value instanceof byte[]) {
                return format() == OracleTypes.VECTOR_INT8 ? VECTOR.ofInt8Values(value) : of(VECTOR.ofInt8Values(value));
            }
            if (value instanceof double[]) {
                List<Object> list = new ArrayList<>();
                for (double d : (double[]) value) {
                    list.add(d);
                }
                return of(VECTOR.fromText(text(list)));
            }
        } catch (SQLException | NumberFormatException | ClassCastException e) {
            throw illegal(value);
        }
        throw illegal(value);
    }

    /** The FLOAT64 vector in this type's format. */
    private VECTOR of(VECTOR v) throws SQLException {
        switch (format()) {
        case OracleTypes.VECTOR_INT8:
            if (v.isSparse()) {
                VECTOR.SparseDoubleArray s = v.toSparseDoubleArray();
                byte[] values = new byte[s.values().length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = (byte) s.values()[i];
                }
                return VECTOR.ofInt8Values(VECTOR.SparseByteArray.of(s.length(), s.indices(), values));
            }
            return VECTOR.ofInt8Values(v.toByteArray());
        case OracleTypes.VECTOR_FLOAT32:
            if (v.isSparse()) {
                VECTOR.SparseDoubleArray s = v.toSparseDoubleArray();
                float[] values = new float[s.values().length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = (float) s.values()[i];
                }
                return VECTOR.ofFloat32Values(VECTOR.SparseFloatArray.of(s.length(), s.indices(), values));
            }
            return VECTOR.ofFloat32Values(v.toFloatArray());
        case OracleTypes.VECTOR_BINARY:
            if (v.isSparse()) {
                return VECTOR.ofBinaryValues(VECTOR.SparseBooleanArray.of(v.toSparseDoubleArray().length(),
                        v.toSparseDoubleArray().indices()));
            }
            double[] packed = v.toDoubleArray();
            boolean[] bits = new boolean[packed.length * 8];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = (((int) packed[i / 8]) & (0x80 >>> (i % 8))) != 0;
            }
            return VECTOR.ofBinaryValues(bits);
        default:
            return v;
        }
    }

    private static String text(List<?> list) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            text.append(i == 0 ? "" : ",").append(item instanceof List ? text((List<?>) item) : item);
        }
        return text.append(']').toString();
    }

    @Override
    protected String toText(Object typed) {
        return ((VECTOR) typed).stringValue();
    }
}
