package oracle.dbtools.jdbc.pools;

import jakarta.inject.Named;

import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.jdbc.pools.oci.OCITenantMappingLoader;
import oracle.dbtools.jdbc.pools.remote.RemoteTenantMappingLoader;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * Registered under NAME for the dependency injection container: the pools of the pool locators,
 * the tenant mappings of configuration folders, of the OCI instance configuration and of a remote
 * configuration, and the check of the pools at start-up.
 */
@Provides
@Named(JDBCPoolsModule.NAME)
public class JDBCPoolsModule implements DependencyInjectionModule {

    public static final String NAME = "oracle.dbtools.jdbc.pools"; //$NON-NLS-1$

    @Override
    public ModuleDependencies dependencies() {
        // The modules this one requires: configuration, common JDBC and URL mapping.
        return DependencyInjectionModule.requires(ConfModule.class, JDBCCommonModule.class, URLMappingModule.class);
    }

    @Override
    public TypeReflections types() {
        // The classes this module hands to the container, including itself. The three loaders
        // cover configuration folders, the OCI instance configuration and a remote configuration.
        return DependencyInjectionModule.types(JDBCPoolsModule.class, JDBCPoolCache.class, JDBCTenantMappings.class,
                LocalTenantMappingLoader.class, OCITenantMappingLoader.class, RemoteTenantMappingLoader.class,
                JDBCPoolValidator.class);
    }
}
