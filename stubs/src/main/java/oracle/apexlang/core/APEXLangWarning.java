/*
 * Stand-in for the APEXlang compiler library: a problem that does not stop compilation.
 */
package oracle.apexlang.core;

public class APEXLangWarning extends APEXLangAlert {
    public enum WarningType {
        UNRESOLVED_REFERENCE
    }

    private final WarningType warningType;

    public APEXLangWarning(WarningType warningType, String filename, int line, int column, String msg, String offendingSymbol) {
        super(filename, line, column, msg, offendingSymbol);
        this.warningType = warningType;
    }

    public WarningType getWarningType() {
        return warningType;
    }
}
