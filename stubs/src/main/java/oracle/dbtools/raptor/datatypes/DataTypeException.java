/*
 * Stand-in for the SQL command-line tool's data-type library: a failure of a data type (unchecked).
 */
package oracle.dbtools.raptor.datatypes;

public class DataTypeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataTypeException(String message) {
        super(message);
    }

    public DataTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
