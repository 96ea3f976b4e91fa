/*
 * Stand-in for the APEXlang compiler library: a problem found in a source file, at a line
 * (1-based) and column, with the text that caused it.
 */
package oracle.apexlang.core;

public abstract class APEXLangAlert {
    private final String filename;
    private final int line;
    private final int column;
    private final String msg;
    private final String offendingSymbol;

    protected APEXLangAlert(String filename, int line, int column, String msg, String offendingSymbol) {
        this.filename = filename;
        this.line = line;
        this.column = column;
        this.msg = msg;
        this.offendingSymbol = offendingSymbol == null ? "" : offendingSymbol;
    }

    public String getFilename() {
        return filename;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMsg() {
        return msg;
    }

    public String getOffendingSymbol() {
        return offendingSymbol;
    }

    @Override
    public String toString() {
        return filename + ":" + line + ":" + column + ": " + msg;
    }
}
