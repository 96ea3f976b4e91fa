/*
 * Stand-in for the APEXlang compiler library: an error that stops an application from being
 * compiled or installed.
 */
package oracle.apexlang.core;

public class APEXLangSyntaxError extends APEXLangAlert {
    public enum ErrorType {
        SYNTAX, PLSQL_ERROR, DEPLOYMENT_OVERRIDE_ERROR
    }

    private final ErrorType errorType;

    public APEXLangSyntaxError(ErrorType errorType, String filename, int line, int column, String msg, String offendingSymbol) {
        super(filename, line, column, msg, offendingSymbol);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
