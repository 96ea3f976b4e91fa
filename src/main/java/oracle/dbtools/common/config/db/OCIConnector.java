package oracle.dbtools.common.config.db;

import javax.sql.DataSource;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.core.jdbc.DataSourceBuilder;

/**
 * Obtains the connection details (URL, user, password, wallet) of an OCI Database Tools connection
 * ({@code db.databaseToolsConnection}) and applies them to a data source. The details are held by the
 * OCI Database Tools service, which this server does not reach: connecting fails with a
 * {@link DatabaseToolsConnectionEstablishmentException} naming the connection.
 */
public final class OCIConnector {
    private final String connectionId;

    private OCIConnector(final String connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Apply the connection's details to a data source
     * @param <T> the type of data source
     * @param builder the builder
     * @return the builder
     * @throws DatabaseToolsConnectionEstablishmentException if the details cannot be obtained
     */
    public <T extends DataSource> DataSourceBuilder<T> connect(final DataSourceBuilder<T> builder)
            throws DatabaseToolsConnectionEstablishmentException {
        // Every call throws, whatever the builder was given, so callers must expect each connect
        // to end in this exception.
        throw new DatabaseToolsConnectionEstablishmentException(
                "The OCI Database Tools service holding the connection: " + connectionId + " cannot be reached");
    }

    /**
     * Builds an {@link OCIConnector}.
     */
    public static final class Builder {
        private SecureConfiguration conf;

        public Builder configuration(final SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Build the connector of the configuration's Database Tools connection
         * @return the connector
         * @throws DatabaseToolsConnectionEstablishmentException if the configuration names no connection
         */
        public OCIConnector build() throws DatabaseToolsConnectionEstablishmentException {
            // A missing configuration is treated like an unset setting, so both fail the same way
            // below.
            final String id = conf == null ? null : conf.get(DatabaseConstants.DBTOOLS_CONN_OCID);
            // A blank identifier is rejected as well as null, so a built connector never holds an
            // empty or whitespace-only id.
            if (id == null || id.isBlank()) {
                throw new DatabaseToolsConnectionEstablishmentException(
                        "The setting: " + DatabaseConstants.DBTOOLS_CONN_OCID + " is not configured");
            }
            return new OCIConnector(id);
        }
    }
}
