/*
 * Stand-in for the connection pool library's LabelableConnection: labels (key/value pairs) on a
 * pooled connection; a borrow that asks for labels prefers an idle connection carrying them.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

public interface LabelableConnection {

    void applyConnectionLabel(String key, String value) throws SQLException;
}
