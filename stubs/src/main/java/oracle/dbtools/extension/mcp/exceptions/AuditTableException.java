/*
 * Stand-in for the SQL command-line tool's MCP extension: the audit table of MCP calls cannot be
 * created or written.
 */
package oracle.dbtools.extension.mcp.exceptions;

public class AuditTableException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuditTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
