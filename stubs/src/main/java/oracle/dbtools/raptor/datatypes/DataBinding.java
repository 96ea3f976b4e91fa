/*
 * Stand-in for the SQL command-line tool's data-type library: a bind of a statement, i.e. its
 * name, data type and direction.
 */
package oracle.dbtools.raptor.datatypes;

public interface DataBinding {

    String getName();

    DataType getDataType();

    BindingMode getMode();
}
