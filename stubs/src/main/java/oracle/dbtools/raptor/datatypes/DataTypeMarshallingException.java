/*
 * Stand-in for the SQL command-line tool's data-type library: a value that cannot be read from or written as text.
 */
package oracle.dbtools.raptor.datatypes;

public class DataTypeMarshallingException extends DataTypeException {
    private static final long serialVersionUID = 1L;

    public DataTypeMarshallingException(String message) {
        super(message);
    }

    public DataTypeMarshallingException(String message, Throwable cause) {
        super(message, cause);
    }
}
