/*
 * Exception for a command that is not recognized, carrying the line number where that command
 * starts.
 */
package oracle.dbtools.restsql.response;

public class UnknownCommandException extends Exception {
    private final int errorLine;
    private final String errorDetails;
    private static final int ERROR_CODE = 0;

    public UnknownCommandException(String commandText, int errorLine) {
        super(formatResponse(commandText, errorLine));
        this.errorLine = errorLine;
        this.errorDetails = formatErrorDetails(errorLine);
    }

    /**
     * Always 0; no code is stored per instance.
     */
    public int getErrorCode() {
        return ERROR_CODE;
    }

    public int getErrorLine() {
        return this.errorLine;
    }

    public String getErrorDetails() {
        return this.errorDetails;
    }

    private static String formatResponse(final String commandText, final int errorLine) {
        return "\nError starting at line : " + errorLine
                + " in command -" + '\n'
                + commandText + '\n'
                + "Error report -" + '\n'
                + "Unknown Command" + '\n'
                + '\n';
    }

    private static String formatErrorDetails(final int errorLine) {
        return "Error starting at line " + errorLine + " Unknown Command";
    }
}
