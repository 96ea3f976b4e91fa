package oracle.dbtools.core.jdbc;

import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Holds the settings of a {@link DataSourceBuilder}; subclasses create and configure their kind of
 * data source.
 *
 * @param <T> the type of data source
 */
public abstract class DataSourceBuilderBase<T extends DataSource> implements DataSourceBuilder<T> {
    private String url;
    private String serviceAlias;
    private URI httpsProxy;
    private String user;
    private TextSecret password;
    private final Properties connectionProperties = new Properties();
    private SSLContext sslContext;
    private Boolean fastConnectionFailover;
    private String onsConfiguration;
    private Boolean createConnectionInBorrowThread;

    @Override
    public DataSourceBuilderBase<T> connectionProperties(final Properties properties) {
        if (properties != null) {
            connectionProperties.putAll(properties);
        }
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> url(final String url) {
        this.url = url;
        return this;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public DataSourceBuilderBase<T> serviceAlias(final String alias) {
        this.serviceAlias = alias;
        return this;
    }

    @Override
    public String serviceAlias() {
        return serviceAlias;
    }

    @Override
    public DataSourceBuilderBase<T> httpsProxy(final URI proxy) {
        this.httpsProxy = proxy;
        return this;
    }

    @Override
    public URI httpsProxy() {
        return httpsProxy;
    }

    @Override
    public DataSourceBuilderBase<T> user(final String user) {
        this.user = user;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> password(final TextSecret password) {
        this.password = password;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> fastConnectionFailover(final boolean enabled) {
        this.fastConnectionFailover = enabled;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> onsConfiguration(final String onsConfiguration) {
        this.onsConfiguration = onsConfiguration;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> createConnectionInBorrowThread(final boolean enabled) {
        this.createConnectionInBorrowThread = enabled;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> sslContext(final SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    @Override
    public T build() throws SQLException {
        return configure(createDataSource());
    }

    @Override
    public T configure(final T dataSource) throws SQLException {
        final Properties properties = new Properties();
        properties.putAll(connectionProperties);
        // The driver takes the HTTPS proxy as connection properties
        if (httpsProxy != null) {
            properties.setProperty("oracle.net.httpsProxyHost", httpsProxy.getHost());
            properties.setProperty("oracle.net.httpsProxyPort", String.valueOf(httpsProxy.getPort()));
        }
        configure(dataSource, url, user, password, properties, sslContext, fastConnectionFailover, onsConfiguration,
                createConnectionInBorrowThread);
        return dataSource;
    }

    /**
     * Create a data source of this builder's kind
     * @return the data source, not configured yet
     * @throws SQLException if it cannot be created
     */
    protected abstract T createDataSource() throws SQLException;

    /**
     * Apply the settings to a data source. A null setting was never set and is left as the data source has it.
     * @param dataSource the data source
     * @param url the URL
     * @param user the user
     * @param password the password
     * @param connectionProperties the connection properties
     * @param sslContext the TLS context
     * @param fastConnectionFailover whether fast connection failover is enabled
     * @param onsConfiguration the notification service configuration
     * @param createConnectionInBorrowThread whether a pool opens connections in the borrowing thread
     * @throws SQLException if a setting cannot be applied
     */
    protected abstract void configure(T dataSource, String url, String user, TextSecret password, Properties connectionProperties,
            SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration, Boolean createConnectionInBorrowThread)
            throws SQLException;
}
