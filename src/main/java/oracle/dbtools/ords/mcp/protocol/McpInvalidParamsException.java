/*
 * Unchecked exception that carries the message for invalid request parameters.
 */
package oracle.dbtools.ords.mcp.protocol;

public final class McpInvalidParamsException extends RuntimeException {
    public McpInvalidParamsException(String message) {
        super(message);
    }
}
