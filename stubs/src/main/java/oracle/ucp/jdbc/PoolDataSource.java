/*
 * Stand-in for the connection pool library's PoolDataSource: a data source that lends pooled
 * connections, optionally matched by connection labels, with the settings of its pool.
 * Implemented by PoolDataSourceImpl (see there for what each setting does in the stand-in).
 */
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

/**
 * Declares only part of the library's PoolDataSource, which also offers getters for the pool sizes
 * and timeouts set here and many further settings.
 */
public interface PoolDataSource extends DataSource {

    Connection getConnection(Properties labels) throws SQLException;

    Connection getConnection(String user, String password, Properties labels) throws SQLException;

    JDBCConnectionPoolStatistics getStatistics();

    int getAvailableConnectionsCount() throws SQLException;

    int getBorrowedConnectionsCount() throws SQLException;

    void setURL(String url) throws SQLException;

    String getURL();

    void setUser(String user) throws SQLException;

    String getUser();

    void setPassword(String password) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    Properties getConnectionProperties();

    void setConnectionFactoryClassName(String className) throws SQLException;

    void setConnectionPoolName(String name) throws SQLException;

    String getConnectionPoolName();

    void setInitialPoolSize(int size) throws SQLException;

    void setMinPoolSize(int size) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

    void setMaxConnectionReuseCount(int count) throws SQLException;

    void setMaxConnectionReuseTime(long seconds) throws SQLException;

    void setSecondsToTrustIdleConnection(int seconds) throws SQLException;

    void setInactiveConnectionTimeout(int seconds) throws SQLException;

    void setMaxStatements(int count) throws SQLException;

    void setConnectionWaitTimeout(int seconds) throws SQLException;

    void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

    void setONSConfiguration(String configuration) throws SQLException;

    void setSSLContext(SSLContext sslContext) throws SQLException;

    void setCreateConnectionInBorrowThread(boolean enabled) throws SQLException;
}
