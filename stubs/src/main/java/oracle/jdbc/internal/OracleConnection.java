/*
 * Stand-in for the Oracle JDBC driver's internal OracleConnection: the session's character set id
 * and the session-derived key used by fast credential checks.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection {

    /** A key derived from this session and the salt; not available on the H2 stand-in (throws). */
    byte[] getDerivedKeyInternal(byte[] salt, int mode) throws SQLException;

    /** The database character set id; the stand-in's databases are all AL32UTF8 (873). */
    short getDbCsId() throws SQLException;
}
