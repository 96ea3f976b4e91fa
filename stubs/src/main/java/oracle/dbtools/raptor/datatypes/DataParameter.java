/*
 * Stand-in for the SQL command-line tool's data-type library: a named parameter of a statement.
 */
package oracle.dbtools.raptor.datatypes;

public final class DataParameter implements DataBinding {
    private final String name;
    private final DataType dataType;
    private final BindingMode mode;

    public DataParameter(String name, DataType dataType, BindingMode mode) {
        this.name = name;
        this.dataType = dataType;
        this.mode = mode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public BindingMode getMode() {
        return mode;
    }
}
