/*
 * Stand-in for the SQL command-line tool's data-type library: builds a data value from a stream of
 * events (start of a value with its name, text of its body, end of the value), as a JSON reader
 * produces them. A value whose body is text becomes the data type's value of that text; a value
 * made of nested values becomes a List of their values (a Map by name when they are named); a
 * VECTOR type collects its elements itself (see VectorDataType).
 */
package oracle.dbtools.raptor.datatypes.marshal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.oracle.sql.VectorDataType;

public class DataValueUnmarshalHandler {
    private final DataType dataType;
    private final Deque<Frame> frames = new ArrayDeque<>();
    private DataValue result;

    private static final class Frame {
        final String name;
        final boolean isNull;
        final StringBuilder body = new StringBuilder();
        final List<Frame> children = new ArrayList<>();
        Object value;

        Frame(String name, boolean isNull) {
            this.name = name;
            this.isNull = isNull;
        }
    }

    public DataValueUnmarshalHandler(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void startDataValue(String name, boolean isNull) {
        if (frames.isEmpty()) {
            result = null;
            if (dataType instanceof VectorDataType) {
                ((VectorDataType) dataType).startElements();
            }
        }
        frames.push(new Frame(name, isNull));
    }

    public void bodyDataValue(String text) {
        if (frames.isEmpty()) {
            throw new DataTypeMarshallingException("Value text outside a value: " + text);
        }
        if (dataType instanceof VectorDataType) {
            try {
                ((VectorDataType) dataType).addElement(text);
            } catch (NumberFormatException e) {
                throw new DataTypeMarshallingException("Unable to marshall VECTOR element: " + text, e);
            }
        } else {
            frames.peek().body.append(text);
        }
    }

    public void endDataValue() {
        if (frames.isEmpty()) {
            throw new DataTypeMarshallingException("End of a value that was not started");
        }
        Frame frame = frames.pop();
        frame.value = frame.isNull ? null : value(frame);
        if (!frames.isEmpty()) {
            frames.peek().children.add(frame);
            return;
        }
        if (dataType instanceof VectorDataType && !frame.isNull) {
            frame.value = ((VectorDataType) dataType).takeElements();
        }
        try {
            result = dataType.getDataValue(frame.value);
        } catch (RuntimeException e) {
            throw new DataTypeMarshallingException("Unable to marshall " + dataType.getDataTypeString() + " value: "
                    + e.getMessage(), e);
        }
    }

    private static Object value(Frame frame) {
        if (frame.children.isEmpty()) {
            return frame.body.toString();
        }
        if (frame.children.get(0).name != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            frame.children.forEach(child -> map.put(child.name, child.value));
            return map;
        }
        List<Object> list = new ArrayList<>();
        frame.children.forEach(child -> list.add(child.value));
        return list;
    }

    /** The value built by the last complete start/end sequence, or null before one completed. */
    public DataValue getDataValue() {
        return result;
    }

    /** Drops a value that was started and not ended. */
    public void abortDataValue() {
        frames.clear();
        if (dataType instanceof VectorDataType) {
            ((VectorDataType) dataType).startElements();
        }
    }
}
