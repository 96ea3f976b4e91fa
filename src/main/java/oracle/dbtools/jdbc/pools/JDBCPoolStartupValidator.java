/*
 * Pluggable startup check: supports picks the locators it handles, validate tests them.
 */
package oracle.dbtools.jdbc.pools;

import java.sql.SQLException;

public interface JDBCPoolStartupValidator {

	boolean supports(JDBCPoolLocator locator);

	boolean validate(JDBCPoolLocator locator) throws SQLException;
}
