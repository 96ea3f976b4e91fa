/*
 * Stand-in for the APEXlang compiler library: the outcome of compiling an application: its
 * errors and warnings, the components found, and the statements that install it (the stand-in
 * produces none: it does not translate applications into the database's install code).
 */
package oracle.apexlang.core;

import java.util.List;

public class APEXLangCompilationResult {
    private final APEXLangSyntaxError[] errors;
    private final APEXLangWarning[] warnings;
    private final List<Component> components;
    private final List<String> installScript;

    public APEXLangCompilationResult(APEXLangSyntaxError[] errors, APEXLangWarning[] warnings, List<Component> components,
            List<String> installScript) {
        this.errors = errors;
        this.warnings = warnings;
        this.components = components;
        this.installScript = installScript;
    }

    public APEXLangSyntaxError[] getErrors() {
        return errors;
    }

    public APEXLangWarning[] getWarnings() {
        return warnings;
    }

    public List<Component> getComponents() {
        return components;
    }

    public List<String> getInstallScript() {
        return installScript;
    }
}
