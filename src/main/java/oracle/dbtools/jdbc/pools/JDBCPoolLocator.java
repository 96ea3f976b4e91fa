package oracle.dbtools.jdbc.pools;

import java.util.List;
import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;

/**
 * Where the configuration of a pool is kept (a folder, a remote or cloud configuration), and what
 * it says. Locators are ordered by their pool identifiers.
 */
public interface JDBCPoolLocator extends HasConfiguration, Comparable<JDBCPoolLocator> {
    /**
     * @return the pool
     */
    DataSourceIdentifier id();

    /**
     * @return what is applied to the pool once it is built
     */
    JDBCPoolFilter poolFilter();

    /**
     * @return the descriptors of the pool's processed settings
     */
    List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors();

    /**
     * @return the pool's processed settings
     */
    ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot();

    /**
     * @return what adds the locator's own settings to the pool's data source, empty when nothing
     */
    default Optional<DataSourceConfigurator> configurator() {
        // By default the locator adds nothing to the data source.
        return Optional.empty();
    }

    /**
     * @return the tenant the pool belongs to, empty when it names none
     */
    default Optional<TenantIdentifier> tenant() {
        return Optional.empty();
    }

    /**
     * @return a locator reading the latest configuration, empty when this one is the latest
     */
    default Optional<HasConfiguration> ensureLatest() {
        // Locators keeping this default are never refreshed. JDBCServiceLocator rebuilds itself
        // around what a wrapped locator returns here.
        return Optional.empty();
    }

    @Override
    default int compareTo(final JDBCPoolLocator other) {
        // Compares the identifiers' text. A null id compares as "null" rather than throwing.
        return String.valueOf(id()).compareTo(String.valueOf(other.id()));
    }
}
