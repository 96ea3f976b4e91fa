package oracle.dbtools.rest.script.model.bind;

import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * A bind of a request: its name, data type and direction, and its value, or for a batch bind the
 * values of each row of the batch.
 */
public final class SQLBind {

    /**
     * How a bind's values are bound.
     */
    public enum BindProcess {
        /** One value */
        SINGLE,
        /** One value for each row of a batch */
        BATCH
    }

    private final String name;
    private final DataType dataType;
    private final ParameterAccess access;
    private final BindProcess bindProcess;
    private final List<DataValue> values;

    private SQLBind(final String name, final DataType dataType, final ParameterAccess access,
            final BindProcess bindProcess, final List<DataValue> values) {
        this.name = name;
        this.dataType = dataType;
        this.access = access;
        this.bindProcess = bindProcess;
        // Never null: both factories supply a list.
        this.values = values;
    }

    /**
     * @param name the bind name
     * @param dataType its data type
     * @param access its direction
     * @param value its value
     * @return a bind of one value
     */
    public static SQLBind single(final String name, final DataType dataType, final ParameterAccess access,
            final DataValue value) {
        // singletonList keeps a null value and cannot grow, so getValue always finds index 0.
        return new SQLBind(name, dataType, access, BindProcess.SINGLE, Collections.singletonList(value));
    }

    /**
     * @param name the bind name
     * @param dataType its data type
     * @param values the value of each row of the batch
     * @return a batch bind
     */
    public static SQLBind batch(final String name, final DataType dataType, final List<DataValue> values) {
        // Batch binds are always IN; the values are copied, and a null entry makes the copy throw.
        return new SQLBind(name, dataType, ParameterAccess.IN, BindProcess.BATCH, List.copyOf(values));
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public ParameterAccess getAccess() {
        return access;
    }

    public BindProcess getBindProcess() {
        return bindProcess;
    }

    /**
     * @return the value of a single bind
     */
    public DataValue getValue() {
        // For a batch bind this is the first row's value; an empty batch makes it throw
        // IndexOutOfBoundsException.
        return values.get(0);
    }

    /**
     * @return the values of a batch bind, one a row
     */
    public List<DataValue> getValues() {
        return values;
    }
}
