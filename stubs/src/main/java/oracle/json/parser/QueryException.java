/*
 * Stand-in for the document store library's query parser (the library is not used here): an
 * error in a filter, path or generated query. Written from the calls of part 019.
 */
package oracle.json.parser;

public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
