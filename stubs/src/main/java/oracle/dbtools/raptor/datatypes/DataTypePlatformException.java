/*
 * Stand-in for the SQL command-line tool's data-type library: a data type that the database does not support.
 */
package oracle.dbtools.raptor.datatypes;

public class DataTypePlatformException extends DataTypeException {
    private static final long serialVersionUID = 1L;

    public DataTypePlatformException(String message) {
        super(message);
    }
}
