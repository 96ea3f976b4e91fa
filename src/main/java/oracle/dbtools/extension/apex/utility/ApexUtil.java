package oracle.dbtools.extension.apex.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What the database's APEX is.
 */
public final class ApexUtil {
    private static final String APEX_VERSION = "select version_no from apex_release";

    private ApexUtil() {
    }

    /**
     * @param connection a connection to the database
     * @return the APEXlang model version of the database's APEX: its release, as major.minor
     *         ({@code 24.2} for 24.2.3); null when APEX reports none
     * @throws SQLException if the database has no APEX
     */
    public static String getApexLangVersion(Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(APEX_VERSION); ResultSet rs = stmt.executeQuery()) {
            // No row, or a null version, gives null rather than an error.
            if (!rs.next() || rs.getString(1) == null) {
                return null;
            }
            // Splits on a literal dot: "24.2.3" gives "24.2", and a version with no dot, such as
            // "24", is returned whole.
            final String[] parts = rs.getString(1).split("\\.");
            return parts.length < 2 ? parts[0] : parts[0] + "." + parts[1];
        }
    }
}
