/*
 * Stand-in for the Oracle JDBC driver's OracleDataSource interface: a data source configured with
 * an Oracle JDBC URL, credentials and connection properties. The implementation of the stand-in,
 * oracle.jdbc.datasource.impl.OracleDataSource, connects to an H2 database instead.
 */
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

public interface OracleDataSource extends DataSource {

    void setURL(String url) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    Properties getConnectionProperties() throws SQLException;

    void setSSLContext(SSLContext sslContext) throws SQLException;
}
