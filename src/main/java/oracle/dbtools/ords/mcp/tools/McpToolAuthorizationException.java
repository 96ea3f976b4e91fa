package oracle.dbtools.ords.mcp.tools;

/**
 * Rejected because the current request may not perform the selected Tool.
 */
public final class McpToolAuthorizationException extends RuntimeException {

    /**
     * Thrown when the caller is not allowed to run the requested tool.
     */
    public McpToolAuthorizationException(String message) {
        super(message);
    }
}
