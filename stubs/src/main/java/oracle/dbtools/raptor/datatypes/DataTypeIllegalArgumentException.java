/*
 * Stand-in for the SQL command-line tool's data-type library: a value that the data type cannot take.
 */
package oracle.dbtools.raptor.datatypes;

public class DataTypeIllegalArgumentException extends DataTypeException {
    private static final long serialVersionUID = 1L;

    public DataTypeIllegalArgumentException(String message) {
        super(message);
    }
}
