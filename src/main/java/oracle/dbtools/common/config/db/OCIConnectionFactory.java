package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Makes the connections of a pool whose database is described by an OCI Database Tools connection.
 */
public class OCIConnectionFactory extends ConnectionFactory {
    private final OCIConnector connector;
    private final boolean direct;
    private final String username;
    private final String password;

    private OCIConnectionFactory(final SecureConfiguration conf, final OCIConnector connector, final boolean direct,
            final String username, final String password) {
        // Only the configuration is passed up; the data source gets its connection details from
        // configure.
        super(conf, null, null);
        this.connector = connector;
        this.direct = direct;
        this.username = username;
        this.password = password;
    }

    /**
     * A connection as another user than the pool's, to the connection's database
     * @param user the user
     * @param pw its password
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    public Connection getDirectConnection(final String user, final String pw) throws SQLException {
        return dataSource().getConnection(user, pw);
    }

    @Override
    public Connection getConnection(final ConnectionSchemaType userType) throws SQLException {
        // Direct mode without a username falls back to the data source's own credentials, so
        // getDirectConnection is only reached with a non-null user.
        if (direct && username != null) {
            return getDirectConnection(username, password);
        }
        return dataSource().getConnection();
    }

    @Override
    public <T extends DataSource> DataSourceBuilder<T> configure(final DataSourceBuilder<T> builder) throws SQLException {
        return new OCIPoolConfiguration(conf(), connector).configure(builder);
    }

    /**
     * A new data source is built and configured on every call, so each connection repeats the
     * configuration and the connector call.
     */
    private OracleDataSource dataSource() throws SQLException {
        return configure(OracleDataSources.instance().builder()).build();
    }

    /**
     * Builds an {@link OCIConnectionFactory}.
     */
    public static final class Builder {
        private SecureConfiguration conf;
        private boolean direct;
        private String username;
        private String password;

        public Builder properties(final SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Whether connections are made as the given user rather than the pool's
         * @param direct true for the given user
         * @return this builder
         */
        public Builder isDirect(final Boolean direct) {
            // A null Boolean counts as false.
            this.direct = Boolean.TRUE.equals(direct);
            return this;
        }

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        public Builder password(final String password) {
            this.password = password;
            return this;
        }

        /**
         * The connector is built here, so a configuration that names no Database Tools connection
         * fails at build time rather than at the first connection.
         */
        public OCIConnectionFactory build() throws DatabaseToolsConnectionEstablishmentException {
            return new OCIConnectionFactory(conf, new OCIConnector.Builder().configuration(conf).build(), direct, username, password);
        }
    }
}
