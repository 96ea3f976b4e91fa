package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * The {@link JDBCDataSource} of a mapped request: the pool its default connection comes from, as
 * URL mapping bound it in the request's scope.
 */
@Provides(JDBCDataSource.class)
public class JDBCDataSourcesProvider extends JDBCDataSourceImpl {

    /**
     * @param factory the factory of the request's default connection, the mapped pool
     * @param authenticatedSchemas authenticates database users
     * @param schemaOverride the per schema settings, may be null
     * @param schemaTargets looks up schemas by alias
     */
    @Inject
    public JDBCDataSourcesProvider(final SchemaConnectionFactory factory, final JDBCAuthenticatedSchemas authenticatedSchemas,
            @Optional final SchemaOverride schemaOverride, final SchemaTargets schemaTargets) {
        // The cast requires the injected SchemaConnectionFactory to also be a DataSourceTarget.
        // Any other factory makes construction fail with a ClassCastException.
        super((DataSourceTarget) factory, authenticatedSchemas, schemaOverride, schemaTargets);
    }
}
