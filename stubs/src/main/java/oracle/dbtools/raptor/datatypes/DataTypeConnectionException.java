/*
 * Stand-in for the SQL command-line tool's data-type library: a data type that needs a database connection and has none.
 */
package oracle.dbtools.raptor.datatypes;

public class DataTypeConnectionException extends DataTypeException {
    private static final long serialVersionUID = 1L;

    public DataTypeConnectionException(String message) {
        super(message);
    }
}
