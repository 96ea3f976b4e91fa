/*
 * Creates plain Oracle data sources through one shared instance. Callers take a Builder from
 * instance().builder() and set its settings through the DataSourceBuilderBase setters. build()
 * then creates a new driver data source and configure applies the settings to it. An unset URL,
 * user, password or TLS context is left as the data source has it, while connection properties are
 * set on every call.
 */
package oracle.dbtools.core.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Creates and configures plain (not pooled) {@link OracleDataSource}s.
 */
public final class OracleDataSources {
    private static final OracleDataSources INSTANCE = new OracleDataSources();

    private OracleDataSources() {
    }

    public static OracleDataSources instance() {
        return INSTANCE;
    }

    /**
     * Start a data source
     * @return a builder
     */
    public Builder builder() {
        return new Builder();
    }

    /**
     * Builds an {@link OracleDataSource}.
     */
    public static final class Builder extends DataSourceBuilderBase<OracleDataSource> {
        private Builder() {
        }

        @Override
        protected OracleDataSource createDataSource() throws SQLException {
            return new oracle.jdbc.datasource.impl.OracleDataSource();
        }

        @Override
        protected void configure(final OracleDataSource ds, final String url, final String user, final TextSecret password,
                final Properties connectionProperties, final SSLContext sslContext, final Boolean fastConnectionFailover,
                final String onsConfiguration, final Boolean createConnectionInBorrowThread) throws SQLException {
            // fast connection failover and borrowing threads are pool settings, a plain data source has neither
            if (url != null) {
                ds.setURL(url);
            }
            if (user != null) {
                ds.setUser(user);
            }
            if (password != null) {
                // The secret is turned into plain text only here, at the moment it is handed to
                // the driver.
                ds.setPassword(SecretsUtil.decryptSecret(password));
            }
            // Set even when empty, so each call hands over the merged properties, including any
            // HTTPS proxy host and port the base class added.
            ds.setConnectionProperties(connectionProperties);
            if (sslContext != null) {
                ds.setSSLContext(sslContext);
            }
        }
    }
}
