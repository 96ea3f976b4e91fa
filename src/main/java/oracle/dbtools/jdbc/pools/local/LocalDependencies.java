package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the mapping of the pools of a configuration folder needs.
 * @param log the log
 * @param tenantMappings makes the mappings of the pools
 * @param configurationContext the configuration folder
 * @param poolsFolder the folder holding a folder per pool ({@code databases})
 * @param wallets reads the pools' wallets
 * @param localModules the resource modules of the pool folders, null when there are none
 * @param processedConfigurationSettingsProvider processes the pools' settings, may be null
 * @param defaultPoolFolder the folder of the pool serving requests no other pool takes
 */
record LocalDependencies(Log log, JDBCTenantMappings tenantMappings, ConfigurationContext configurationContext,
        Path poolsFolder, Wallets wallets, LocalResourceModules localModules,
        ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider, Path defaultPoolFolder) {
}
