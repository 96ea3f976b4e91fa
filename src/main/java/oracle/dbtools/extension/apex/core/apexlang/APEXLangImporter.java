package oracle.dbtools.extension.apex.core.apexlang;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;

/**
 * Installs a compiled APEXlang application in the database, in the install session that
 * {@link oracle.dbtools.extension.apex.utility.APEXLangUtils} set up: runs the statements the
 * compiler produced, in order.
 */
public class APEXLangImporter {
    private final Connection connection;

    /**
     * @param connection the connection to the database with APEX
     */
    public APEXLangImporter(Connection connection) {
        this.connection = connection;
    }

    /**
     * @param result the compiled application
     * @param filesToImport only these files of the application, all when null
     * @return the error of the first statement that failed, null when all ran
     * @throws IOException if a file to import is not part of the application
     */
    public APEXLangSyntaxError importResult(APEXLangCompilationResult result, Set<String> filesToImport) throws IOException {
        // Each named file must exactly match the path of some component. This is checked before
        // any statement runs, so a wrong name leaves the database untouched.
        if (filesToImport != null) {
            for (String file : filesToImport) {
                if (result.getComponents().stream().map(Component::getFilePath).noneMatch(file::equals)) {
                    throw new IOException("Not a source of the application: " + file);
                }
            }
        }
        // Statements run in the compiler's order and stop at the first failure. Statements that
        // already ran are not undone here.
        for (String statement : result.getInstallScript()) {
            try (CallableStatement call = connection.prepareCall(statement)) {
                call.execute();
            } catch (SQLException e) {
                // The error carries no file or position, only the database message.
                return new APEXLangSyntaxError(APEXLangSyntaxError.ErrorType.PLSQL_ERROR, null, 0, 0, e.getMessage(), "");
            }
        }
        return null;
    }
}
