package oracle.dbtools.common.config.db;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.PropertiesUtil;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Makes direct (not pooled) connections to the database of a pool's configuration, as the pool's
 * user, another user, or the pool's administrators; and configures a pool to connect the same way.
 */
public class ConnectionFactory implements Closeable {
    private final SecureConfiguration conf;
    private final ConnectionFactoryType type;
    private final String user;
    private final TextSecret password;
    private final ServiceCredentials credentials;

    /**
     * type and credentials are worked out from conf once, here, and never recomputed.
     */
    protected ConnectionFactory(final SecureConfiguration conf, final String user, final TextSecret password) {
        this.conf = conf;
        this.type = ConnectionFactoryType.connectionFactoryType(conf);
        this.user = user;
        this.password = password;
        this.credentials = ServiceCredentials.from(conf);
    }

    /**
     * The factory of a pool's configuration
     * @param conf the configuration
     * @return the factory
     * @throws SQLException if the configuration names no database
     */
    public static ConnectionFactory from(final SecureConfiguration conf) throws SQLException {
        return builder().from(conf).build();
    }

    public static Builder builder() {
        // Starts with no configuration, so build fails until from is called.
        return new Builder(null, null, null);
    }

    /**
     * Start a factory like this one
     * @return a builder
     */
    public Builder modify() {
        // Keeps this factory's configuration, user and password; only what the builder then
        // changes differs.
        return new Builder(conf, user, password);
    }

    /**
     * The pool's configuration
     * @return the configuration
     */
    protected SecureConfiguration conf() {
        return conf;
    }

    /**
     * The administrator credentials of the pool
     * @return the credentials
     */
    public ServiceCredentials credentials() {
        return credentials;
    }

    /**
     * A connection as the factory's user
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    public Connection getConnection() throws SQLException {
        return getConnection(ConnectionSchemaType.DEFAULT);
    }

    /**
     * A connection as one of the pool's users
     * @param userType the user
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    public Connection getConnection(final ConnectionSchemaType userType) throws SQLException {
        switch (userType) {
        case ADMINISTRATOR:
            return connect(credentials.adminUser(), credentials.adminPassword());
        case CDB_ADMINISTRATOR:
            return connect(credentials.cdbAdminUser(), credentials.cdbAdminPassword());
        default:
            // Every other user type, DEFAULT included, connects as the factory's user, or as the
            // pool's own user when none was set.
            return connect(null, null);
        }
    }

    /**
     * Configure a data source to connect as this factory does
     * @param <T> the type of data source
     * @param builder the builder
     * @return the builder
     * @throws SQLException if the configuration cannot be applied
     */
    public <T extends DataSource> DataSourceBuilder<T> configure(final DataSourceBuilder<T> builder) throws SQLException {
        // A JDBC-type pool gets the custom URL and the whole configuration as connection
        // properties. Every other type gets its URL and settings from OraclePoolConfiguration.
        if (type == ConnectionFactoryType.JDBC) {
            builder.url(conf.get(DatabaseConstants.DB_CUSTOMURL));
            builder.connectionProperties(PropertiesUtil.from(conf.toMap()));
        } else {
            new OraclePoolConfiguration(new DatabaseURLs().getURL(conf), credentials, conf).configure(builder);
        }
        // Only a factory built with user(...) sets a user here. Otherwise the user comes from the
        // type-specific settings above.
        if (user != null) {
            builder.user(user);
            builder.password(password);
        }
        return builder;
    }

    @Override
    public void close() {
        // direct connections are closed by their users, a factory holds nothing open
    }

    private Connection connect(final String connectUser, final TextSecret connectPassword) throws SQLException {
        if (type == ConnectionFactoryType.JDBC) {
            return jdbcConnection(connectUser, connectPassword);
        }
        final OracleDataSource ds = configure(OracleDataSources.instance().builder()).build();
        // Without an explicit user, the data source's configured user is used. Otherwise the given
        // password is decrypted for this call only.
        return connectUser == null ? ds.getConnection() : ds.getConnection(connectUser, SecretsUtil.decryptSecret(connectPassword));
    }

    private Connection jdbcConnection(final String connectUser, final TextSecret connectPassword) throws SQLException {
        final String driver = conf.get(DatabaseConstants.JDBC_DRIVER_NAME);
        if (driver != null) {
            try {
                // Loading the named class lets a driver register itself with DriverManager. With
                // no name, DriverManager must already have a driver for the URL.
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new SQLException("The JDBC driver: " + driver + " is not available", e);
            }
        }
        final Properties props = new Properties();
        // Precedence is the user passed in, then the factory's user, then db.username. The
        // password always comes from the same level as the user, so the two are never mixed across
        // levels.
        final String u = connectUser != null ? connectUser : user != null ? user : conf.get("db.username");
        final TextSecret p = connectUser != null ? connectPassword : user != null ? password : conf.getSecret("db.password");
        // An absent user or password is left out of the properties, not set to an empty value.
        if (u != null) {
            props.setProperty("user", u);
        }
        if (p != null) {
            props.setProperty("password", SecretsUtil.decryptSecret(p));
        }
        return DriverManager.getConnection(conf.get(DatabaseConstants.DB_CUSTOMURL), props);
    }

    /**
     * Builds a {@link ConnectionFactory}.
     */
    public static class Builder {
        private SecureConfiguration conf;
        private String user;
        private TextSecret password;

        protected Builder(final SecureConfiguration conf, final String user, final TextSecret password) {
            this.conf = conf;
            this.user = user;
            this.password = password;
        }

        public Builder from(final SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Connect as another user than the pool's
         * @param user the user
         * @param password its password
         * @return this builder
         */
        public Builder user(final String user, final TextSecret password) {
            this.user = user;
            this.password = password;
            return this;
        }

        public ConnectionFactory build() throws SQLException {
            // A builder from builder() must be given a configuration through from before build.
            if (conf == null) {
                throw new SQLException("No pool configuration to connect with");
            }
            return new ConnectionFactory(conf, user, password);
        }
    }
}
