/*
 * Stand-in for the database driver's JSON error (see OracleJsonValue).
 */
package oracle.sql.json;

import jakarta.json.JsonException;

public class OracleJsonException extends JsonException {

    private static final long serialVersionUID = 1L;

    public OracleJsonException(String message) {
        super(message);
    }

    public OracleJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
