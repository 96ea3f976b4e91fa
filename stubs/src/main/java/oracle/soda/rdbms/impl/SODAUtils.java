/*
 * Stand-in for the document store library (see OracleDatabaseImpl): the database version read
 * from the product version banner ("...Version 23.26.0.0.0").
 */
package oracle.soda.rdbms.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.json.parser.DatabaseVersion;

public final class SODAUtils {

    private static final Pattern VERSION = Pattern.compile("Version\\s+(\\d+)\\.(\\d+)\\.(\\d+)");

    private SODAUtils() {
    }

    public static DatabaseVersion getDatabaseVersionFromBanner(Connection conn) throws SQLException {
        Matcher m = VERSION.matcher(conn.getMetaData().getDatabaseProductVersion());
        if (!m.find()) {
            throw new SQLException("no version in the database banner");
        }
        return new DatabaseVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                                   Integer.parseInt(m.group(3)));
    }
}
