package oracle.dbtools.extension.apex.utility;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Calls of the database's APEX API.
 */
public final class QueryUtils {
    /**
     * Resets everything set through apex_application_install in this session, including the
     * workspace, application id and every APEXSessionProperty.
     */
    private static final String CLEAR_INSTALL_SESSION = "begin apex_application_install.clear_all; end;";
    /**
     * Bind 1 is the application id in; bind 2 is the contents of only the first exported file,
     * out.
     */
    private static final String EXPORT_APPLICATION = "declare l_files apex_t_export_files; "
            + "begin l_files := apex_export.get_application(p_application_id => ?); ? := l_files(1).contents; end;";

    private QueryUtils() {
    }

    /**
     * Forget the settings of the install session
     * @param connection the connection
     * @throws SQLException if the database has no APEX
     */
    public static void clearApexSession(Connection connection) throws SQLException {
        try (CallableStatement call = connection.prepareCall(CLEAR_INSTALL_SESSION)) {
            call.execute();
        }
    }

    /**
     * Export an application as one SQL install script
     * @param connection the connection
     * @param applicationId the application
     * @param file the file written
     * @throws SQLException if the application cannot be exported (error 1403 when it does not exist)
     * @throws IOException if the file cannot be written
     */
    public static void exportApplication(Connection connection, BigDecimal applicationId, Path file) throws SQLException, IOException {
        try (CallableStatement call = connection.prepareCall(EXPORT_APPLICATION)) {
            call.setBigDecimal(1, applicationId);
            // A CLOB out bind carries the whole script whatever its length.
            call.registerOutParameter(2, Types.CLOB);
            call.execute();
            final Clob contents = call.getClob(2);
            // The file is opened only after the export succeeded, so a failed export leaves an
            // existing file untouched. Otherwise it is created or truncated, and written as UTF-8.
            try (Reader in = contents.getCharacterStream(); Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                in.transferTo(out);
            }
        }
    }
}
