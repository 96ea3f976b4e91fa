package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Changes the configuration files of the older layout ({@code defaults.xml}, {@code conf/<pool>.xml},
 * the global wallet) and refreshes the pools each change names: every pool when the shared
 * configuration changed.
 */
@Provides
@ApplicationScoped
public class DatabasePoolsConfigurationUpdates {
    private final DataSourceConfigurationsProvider confs;
    private final DatabasePools pools;

    @Inject
    public DatabasePoolsConfigurationUpdates(final DataSourceConfigurationsProvider confs, final DatabasePools pools) {
        this.confs = confs;
        this.pools = pools;
    }

    /**
     * Write {@code defaults.xml} and the pool files to a zip archive
     * @param zip the archive
     * @throws IOException when a file cannot be read or written
     */
    void retrieve(final ZipBuilder zip) throws IOException {
        confs.retrieveConfiguration(zip);
    }

    /**
     * Store a configuration file
     * @param name the file's path in the configuration folder, e.g. {@code conf/sales.xml}
     * @param content the file's content
     * @return false when the name is no configuration file
     * @throws IOException when the file cannot be written, NoSuchFileException when the folder has
     *         no {@code defaults.xml}, AccessDeniedException when the name leads out of the
     *         configuration folder
     */
    boolean store(final String name, final InputStream content) throws IOException {
        // Pools are refreshed only after the change is finished, so they rebuild from the written
        // files.
        final DataSourceConfigurationsProvider.Updater update = confs.startUpdate();
        // When storing throws, finish and refresh do not run.
        final boolean stored = update.storeConfigurationResource(name, content);
        // finish names the changed pools, or gives null when the shared configuration changed,
        // which closes every pool.
        pools.refresh(update.finish());
        // A false result still refreshes whatever finish reports.
        return stored;
    }

    /**
     * Remove a pool file
     * @param name the file's path in the configuration folder, e.g. {@code conf/sales.xml}
     * @return false when the name is no pool file
     * @throws IOException when the file cannot be removed, NoSuchFileException when it or the
     *         folder's {@code defaults.xml} is not there, AccessDeniedException when the name
     *         leads out of the configuration folder
     */
    boolean remove(final String name) throws IOException {
        final DataSourceConfigurationsProvider.Updater update = confs.startUpdate();
        // When removing throws, finish and refresh do not run; otherwise the changed pools are
        // closed as for a store.
        final boolean removed = update.removeConfigurationResource(name);
        pools.refresh(update.finish());
        return removed;
    }
}
