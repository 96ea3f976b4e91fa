/*
 * Stand-in for the SQL command-line tool's InvalidParameterException: a command option with a
 * value it does not take (checked).
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
