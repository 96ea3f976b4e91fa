/*
 * Part of the stand-in for the Oracle JDBC driver: SQL functions of the Oracle database that H2
 * lacks, installed in each stand-in database (schema PUBLIC) when a session opens.
 * SYS_CONTEXT('USERENV', name): CURRENT_SCHEMA the session's schema; SESSION_USER, CURRENT_USER
 * the user; DB_NAME, SERVICE_NAME, INSTANCE_NAME the database's name; CON_ID 0 (a database that
 * is no container); anything else NULL (e.g. CLOUD_SERVICE: the stand-in is no cloud service).
 * CON_ID_TO_DBID(con_id): NULL for a NULL container id, else the database's id (from its name).
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public final class OracleFunctions {

    private OracleFunctions() {
    }

    /** Installs the functions, where the user may; a user that may not finds them installed. */
    static void install(Connection h2) {
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.SYS_CONTEXT FOR '"
                    + OracleFunctions.class.getName() + ".sysContext'");
            statement.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.CON_ID_TO_DBID FOR '"
                    + OracleFunctions.class.getName() + ".conIdToDbid'");
        } catch (SQLException notPermitted) {
            // installed by the database's owner
        }
    }

    public static String sysContext(Connection connection, String namespace, String parameter) throws SQLException {
        if (namespace == null || parameter == null || !"USERENV".equalsIgnoreCase(namespace)) {
            return null;
        }
        switch (parameter.toUpperCase(Locale.ROOT)) {
        case "CURRENT_SCHEMA":
            return connection.getSchema();
        case "SESSION_USER":
        case "CURRENT_USER":
            return connection.getMetaData().getUserName();
        case "DB_NAME":
        // On Oracle these three can differ; here each gives the database's name.
        case "SERVICE_NAME":
        case "INSTANCE_NAME":
            try (Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT DATABASE()")) {
                return rs.next() ? rs.getString(1) : null;
            }
        case "CON_ID":
            return "0";
        // Oracle rejects an unknown USERENV parameter with ORA-02003; this stub gives NULL
        // instead.
        default:
            return null;
        }
    }

    public static Long conIdToDbid(Connection connection, String conId) throws SQLException {
        if (conId == null) {
            return null;
        }
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT DATABASE()")) {
            return rs.next() ? Integer.toUnsignedLong(rs.getString(1).hashCode()) : null;
        }
    }
}
