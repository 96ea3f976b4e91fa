/*
 * Stand-in for the document store API (the library is not used here; see
 * oracle.soda.rdbms.impl.OracleDatabaseImpl for the H2-backed implementation). Written from the
 * calls of part 019.
 */
package oracle.soda;

/**
 * A failure of a document store operation; a database failure is its cause.
 */
public class OracleException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public OracleException(String message) {
        this(message, 0);
    }

    public OracleException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public OracleException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause instanceof java.sql.SQLException ? ((java.sql.SQLException) cause).getErrorCode() : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
