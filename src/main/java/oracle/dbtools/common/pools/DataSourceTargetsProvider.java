package oracle.dbtools.common.pools;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Gives the targets of the pools of the older configuration layout; each target resolves its pool
 * through the {@link DataSourceProvider} on every use.
 */
@Provides
@ApplicationScoped
public class DataSourceTargetsProvider {
    /**
     * Built once and shared by every target. The providers are held rather than resolved here, so
     * each target gets the current log, data sources and settings when it is used.
     */
    private final DataSourceTargetImpl.Dependencies deps;

    @Inject
    public DataSourceTargetsProvider(final Provider<Log> log, final Provider<DataSourceProvider> dataSources,
            final Provider<ProcessedConfigurationSettingsProvider> settings) {
        this.deps = new DataSourceTargetImpl.Dependencies(log, dataSources, settings);
    }

    /**
     * Start the target of a pool
     * @param pool the pool name
     * @return a builder of the target, which may name its pool type, container, service and schema
     */
    public DataSourceTarget.Builder target(final String pool) {
        // Each call gives a new builder, and the pool name is passed on unchecked.
        return DataSourceTargetImpl.builder(deps, pool);
    }
}
