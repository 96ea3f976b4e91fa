package oracle.dbtools.core.jdbc;

import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Collects the settings of a data source (URL, credentials, connection properties, TLS, fast
 * connection failover), then creates and configures it.
 *
 * @param <T> the type of data source
 */
public interface DataSourceBuilder<T extends DataSource> {
    /**
     * Add connection properties; a property given again replaces the earlier value
     * @param properties the properties
     * @return this builder
     */
    DataSourceBuilder<T> connectionProperties(Properties properties);

    DataSourceBuilder<T> url(String url);

    /**
     * The JDBC URL, null until it is set or resolved from a service alias
     * @return the URL
     */
    String url();

    /**
     * Set the network service alias the URL is to be resolved from
     * @param alias the alias
     * @return this builder
     */
    DataSourceBuilder<T> serviceAlias(String alias);

    String serviceAlias();

    DataSourceBuilder<T> httpsProxy(URI proxy);

    /**
     * The HTTPS proxy connections go through
     * @return the proxy, null for none
     */
    URI httpsProxy();

    DataSourceBuilder<T> user(String user);

    DataSourceBuilder<T> password(TextSecret password);

    DataSourceBuilder<T> fastConnectionFailover(boolean enabled);

    DataSourceBuilder<T> onsConfiguration(String onsConfiguration);

    DataSourceBuilder<T> createConnectionInBorrowThread(boolean enabled);

    DataSourceBuilder<T> sslContext(SSLContext sslContext);

    /**
     * Create a data source with the collected settings
     * @return the data source
     * @throws SQLException if it cannot be created
     */
    T build() throws SQLException;

    /**
     * Apply the collected settings to a data source
     * @param dataSource the data source
     * @return the data source
     * @throws SQLException if a setting cannot be applied
     */
    T configure(T dataSource) throws SQLException;
}
