/*
 * Stand-in for the connection pool library's ValidConnection: lets the borrower mark a pooled
 * connection as unusable, so the pool closes it when it is returned.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

/**
 * The library's ValidConnection also declares isValid(); only setInvalid is given here.
 */
public interface ValidConnection {

    void setInvalid() throws SQLException;
}
