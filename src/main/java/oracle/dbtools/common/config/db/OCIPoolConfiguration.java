/*
 * Prepares data source builders for connections set up by an OCIConnector. Default connection
 * properties taken from the configuration are applied first, then the connector settles the
 * connection. Creating connections in the borrowing thread is then switched on. The
 * OracleDataSource and UCP overloads both pass through the generic builder method.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.jdbc.datasource.OracleDataSource;

public class OCIPoolConfiguration {
    private final OCIConnector connector;
    private final SecureConfiguration secureConfiguration;

    OCIPoolConfiguration(final SecureConfiguration secureConfiguration) throws DatabaseToolsConnectionEstablishmentException {
        // The connector is built from the same configuration; a failure to build it ends
        // construction with DatabaseToolsConnectionEstablishmentException.
        this(secureConfiguration,
            new OCIConnector.Builder()
                    .configuration(secureConfiguration)
                    .build());
    }

    OCIPoolConfiguration(final SecureConfiguration secureConfiguration, final OCIConnector connector) {
        this.secureConfiguration = secureConfiguration;
        this.connector = connector;
    }

    public <T extends DataSource> DataSourceBuilder<T> configure(final DataSourceBuilder<T> dataSource) throws SQLException
    {
        try {
            // The defaults go in first, so the connection properties the connector settles replace
            // them; the steps below only add to what it returned.
            applyOrdsDefaultPropertiesIfUnset(dataSource);
            final DataSourceBuilder<T> configured = connector.connect(dataSource);

            configured.createConnectionInBorrowThread(true);

            return configured;
        } catch (DatabaseToolsConnectionEstablishmentException e) {
            // The connector's failure is wrapped so that every overload reports errors only as
            // SQLException.
            throw new SQLException(e);
        }
    }

    private void applyOrdsDefaultPropertiesIfUnset(final DataSourceBuilder<?> dataSource) {
        // With no configuration, the builder's properties are left as they were.
        if (secureConfiguration == null) return;

        dataSource.connectionProperties(
                OrdsDefaultConnectionProperties.defaults(secureConfiguration.toMap()));
    }

    public OracleDataSource configure(final OracleDataSource ods) throws SQLException
    {
        final OracleDataSources.Builder odsBuilder = OracleDataSources.instance().builder();
        // The generic method is called through a raw cast, and its result then configures the
        // given data source.
        return (OracleDataSource) configure((DataSourceBuilder) odsBuilder).configure(ods);
    }

    public UniversalConnectionPools.Builder configure(final UniversalConnectionPools.Builder ucp) throws SQLException
    {
        configure((DataSourceBuilder) ucp);
        // The builder passed in is returned, not the one the generic method returned.
        return ucp;
    }

    private static final Log LOG = Log.get(OCIPoolConfiguration.class);
}
