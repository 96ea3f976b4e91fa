package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.PathLocator;
import oracle.dbtools.jdbc.pools.ProcessedConfigurationSettingsLoader;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A JDBCPool locator with a local storage mechanism. Each pool is stored in its own folder.
 *
 */
public class LocalPoolLocator implements JDBCPoolLocator, PathLocator {

    private final AtomicLoader<LocalPoolConfiguration> conf;
    private final AtomicLoader<ProcessedConfigurationSettingsSnapshot> processedConfigurationSnapshot;
    private final ConfigurationContext configurationContext;
    private final transient DataSourceIdentifier id;
    private final ConfigurationLoader loader;
    private final transient LocalResourceModules localModules;
    private static Log log;
    private final Path poolFolder;
    private final String poolName;
    private final Wallets wallets;

    static final String POOL_CONF_FILE = "pool.xml";

    // Settings for using the global filename
    private static final String GLOBAL = "global";
    private static final String GLOBAL_CONF_FILE = "settings.xml";

    // Provides final processing of local pool method returns values.
    private ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider;

    /**
     * Constructor: Create a locator for a pool represented in a local folder
     *
     * @param configurationContext configuration context - holds global settings
     * @param wallets              wallets provider
     * @param localModules         modules implementation (modules in your local package)
     * @param poolFolder           pool folder containing the settings
     * @param processedConfigurationSettingsProvider Provides final processing of local pool method returns values
     */
    public LocalPoolLocator(ConfigurationContext configurationContext, Wallets wallets,
                            LocalResourceModules localModules, Path poolFolder, ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
        this.localModules = localModules;
        this.poolFolder = poolFolder;
        // The name is lower-cased, so folders differing only by case map to the same identifier;
        // equals and hashCode also compare the folder path, so such locators still differ.
        this.poolName = poolFolder.getFileName().toString().toLowerCase();

        // Initialize unique ID for this Locator
        DataSourceIdentifier poolIdentifier = DataSourceIdentifier.builder(poolName).poolType(PoolType.LOCAL).build();
        id = poolIdentifier;

        this.wallets = wallets;

        // The static log is overwritten by every new instance, so all locators log through the
        // context of the most recently constructed one; it must be set before
        // getLatestConfigurationContext, which logs on failure.
        log = configurationContext.log();
        // Ensure that the configuration context is latest so that the latest settings.xml is read
        this.configurationContext = getLatestConfigurationContext(configurationContext);;
        // Initialize the configuration loader
        loader = new ConfigurationLoader(wallets, poolFolder, getGlobalSettingsFromConfigurationContext());

        // Initialize an atomic configuration container
        conf = new AtomicLoader<>(loader);

        this.processedConfigurationSettingsProvider = processedConfigurationSettingsProvider;
        // Reads the merged pool configuration eagerly through conf(); this must follow the
        // creation of conf and the provider assignment, since both are used here.
        SecureConfiguration localPoolConfiguration = getLocalPoolConfiguration();
        ProcessedConfigurationSettingsLoader processedConfigSettingsLoader = new ProcessedConfigurationSettingsLoader(localPoolConfiguration, processedConfigurationSettingsProvider);

        processedConfigurationSnapshot = new AtomicLoader<>(processedConfigSettingsLoader);

    }

    /**
     * Constructor: Create a locator for a pool represented in a local folder
     *
     * @param configurationContext configuration context - holds global settings
     * @param wallets              wallets provider
     * @param localModules         modules implementation (modules in your local package)
     * @param poolFolder           pool folder containing the settings
     */
    public LocalPoolLocator(ConfigurationContext configurationContext, Wallets wallets,
                            LocalResourceModules localModules, Path poolFolder) {
        this(configurationContext, wallets, localModules, poolFolder, null);
    }

    /**
     * Falls back to the given context when the refreshed one cannot read its global settings, so a
     * broken settings file never replaces a working context.
     */
    private ConfigurationContext getLatestConfigurationContext(ConfigurationContext configurationContext) {
        ConfigurationContext updatedConfigurationContext = configurationContext.ensureLatest();
        try {
            updatedConfigurationContext.globalSettings();
        } catch (IOException e) {
            // Failed to read the latest version of the global settings, use the config context given to the constructor.
            log.warning(e);
            updatedConfigurationContext = configurationContext;
        }

        return updatedConfigurationContext;
    }

    @Override
    public SecureConfiguration conf() {
        return conf.get();
    }

    @Override
    public Optional<DataSourceConfigurator> configurator() {
        return Optional.of(conf.get());
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    /**
     * Is this a pool folder.
     *
     * @return true if it is a pool folder
     */
    public boolean isPoolFolder() {
        return isPoolFolder(poolFolder);
    }

    /**
     * Get the pool folder
     *
     * @return the pool folder
     */
    @Override
    public Path getPoolFolder() {
        return poolFolder;
    }


    /**
     * @return descriptors of the processed configuration settings.
     */
    @Override
    public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
        return processedConfigurationSnapshot.get().descriptors();
    }


    @Override
    public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
        return processedConfigurationSnapshot.get();
    }

    /**
     * Locator is acting as an all pools global store holder.
     *
     * @return true for internal use
     */
    public boolean isGlobalFolder() {
        // The global folder is assumed to be a sibling of the folder holding all pools: poolFolder
        // is config/databases/name, so global settings live at config/global/settings.xml. A pool
        // folder with fewer than two parents makes getParent return null and this throws.
        Path configFolder = poolFolder.getParent().getParent();
        Path globalFolder = configFolder.resolve(GLOBAL);
        Path globalFile = globalFolder.resolve(GLOBAL_CONF_FILE);
        return Files.isRegularFile(globalFile);
    }

    /**
     * Get the local pool name
     *
     * @return the local pool name
     */
    public String name() {
        return poolName;
    }

    /**
     * A function to tell if the wrapped pool accepts this SQL statement
     */
    @Override
    public JDBCPoolFilter poolFilter() {
        return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
    }


    @Override
    public String toString() {
        return "LocalPoolLocator [id=" + id + ", poolFolder=" + poolFolder + "]";
    }

    SecureConfiguration poolSpecificSettings() throws IOException {
        // Load the settings for this folder
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);

        // Wallet
        Wallet wallet = wallets.read(poolFolder);

        return new LocalPoolConfiguration(conf, wallet);
    }

    SecureConfiguration globalSpecificSettings() throws IOException {
        // Load the settings for the global folder
        Path configFolder = poolFolder.getParent().getParent();
        Path globalFolder = configFolder.resolve(GLOBAL);
        Path globalFile = globalFolder.resolve(GLOBAL_CONF_FILE);
        ConfigurationMap globalConf = ConfigurationMap.read(globalFile);

        // Wallet
        Wallet wallet = wallets.read(globalFolder);

        return new LocalPoolConfiguration(globalConf, wallet);
    }

    /**
     * Remove a setting and save it.
     *
     * @param name name of the setting
     * @throws IOException IO exception
     */
    public void remove(String name) throws IOException {
        // Load the settings for this folder
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
        // The whole file is rewritten from the re-read map, so changes made to pool.xml between
        // the read and the write are lost.
        write(conf.modify().remove(name).build(), ucpConfigurationFile);
    }

    /**
     * Set a setting and save it.
     *
     * @param name  name of the setting
     * @param value value of the setting
     * @throws IOException IO exception
     */
    public void set(String name, String value) throws IOException {
        // Load the settings for this folder
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
        // Adding an existing name goes through the map builder, which decides whether it replaces
        // the old value.
        write(conf.modify().add(name, value).build(), ucpConfigurationFile);

        // Adding a new setting to a pool folder on demand to the global folder
        checkGlobalSettingsFile();
    }

    /**
     * Check that the global settings file exists, writing an empty one otherwise.
     *
     * @throws IOException global settings file does not exist and cannot be created
     */
    public void checkGlobalSettingsFile() throws IOException {
        if (poolFolder != null) {
            Path globalFolder = poolFolder.getParent().getParent().resolve(GLOBAL);
            Path globalFile = globalFolder.resolve(GLOBAL_CONF_FILE);
            // An existing global file is never overwritten, so its settings survive repeated calls
            // to set.
            if (!oracle.dbtools.common.util.Files.exists(globalFile)) {
                // Write an empty global settings file
                ConfigurationMap conf = ConfigurationMap.empty();
                write(conf, globalFile);
            }
        }
    }

    /**
     * Check that the databases folder exists.
     *
     * @throws IOException databases folder does not exist and cannot be created
     */
    public void checkDatabasesFolder() throws IOException {
        if (poolFolder != null) {
            Path databasesFolder = poolFolder.getParent();
            if (!oracle.dbtools.common.util.Files.exists(databasesFolder)) {
                // Only the parent of the pool folder is created, not the pool folder itself.
                oracle.dbtools.common.util.Files.mkdirs(databasesFolder);
            }
        }
    }

    /**
     * Copy a stream to a file in the file system.
     *
     * @param settings settings to write to the given path
     * @param path     path of the destination file
     * @throws IOException IO exception
     */
    private void write(ConfigurationMap settings, Path path) throws IOException {
        // Both streams are closed even when the copy fails, but a partially written file may
        // remain at the path.
        try (OutputStream out = oracle.dbtools.common.util.Files.outputStream(path)) {
            try (InputStream in = settings.asInputStream()) {
                IOStreamsProvider.getInstance().copy(in, out);
            }
        }
    }

    /**
     * Check that this is a folder for a local pool.
     *
     * @param poolFolder folder to check
     * @return true if possible local pool folder, false otherwise
     */
    static boolean isPoolFolder(Path poolFolder) {
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        return Files.isRegularFile(ucpConfigurationFile);
    }

    /**
     * Get the global settings from the {@link ConfigurationContext}. If they cannot be read,
     * remote and OCI states fail, any other state logs the error and uses an empty configuration.
     * 
     * @return global settings.
     */
    private SecureConfiguration getGlobalSettingsFromConfigurationContext() {
        try {
            return configurationContext.globalSettings();
        } catch (IOException e) {
            // REMOTE and OCI fail construction outright, while any other state continues with
            // empty global settings after logging.
            switch (configurationContext.state()) {
            case REMOTE:

                throw new IllegalStateException(e);
            case OCI:
                throw new IllegalStateException(e);
            default:
                log.severe(e);
            }
            return ConfigurationMap.empty();
        }
    }

    /**
     * Global values are added first and pool values second, so a pool setting overrides a global
     * one of the same name. Clearing a copy of conf keeps its map type while starting empty.
     */
    private static ConfigurationMap merge(SecureConfiguration globalSettings, ConfigurationMap conf) {
        // Apply the existing global and local values to a new empty map
        ConfigurationMap merged = conf.modify().clear()
            .add(globalSettings)
            .add(conf)
            .build();
        return merged;
    }

    /**
     * Get a new locator instance built from the latest configuration
     * @return the new locator
     */
    @Override
    public Optional<HasConfiguration> ensureLatest() {
        // Building a fresh locator re-reads the configuration context, pool.xml and the wallet
        // rather than reusing the cached loaders.
        LocalPoolLocator locator = new LocalPoolLocator(configurationContext, wallets, localModules, poolFolder, processedConfigurationSettingsProvider);
        
        return Optional.of(locator);
    }

    @Override
    public int hashCode() {
        // Fields must match equals; poolName is derived from poolFolder, so it adds no
        // distinction.
        return Objects.hash(id, poolFolder, poolName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocalPoolLocator other = (LocalPoolLocator) obj;
        return Objects.equals(id, other.id) && Objects.equals(poolFolder, other.poolFolder)
            && Objects.equals(poolName, other.poolName);
    }
    
    private SecureConfiguration getLocalPoolConfiguration() {
        SecureConfiguration localPoolConfiguration =  null;
        try {
            localPoolConfiguration = conf();
        } catch (UnrecoverableException e) {  // we recover with an empty configuration
            localPoolConfiguration = ConfigurationMap.empty();
        }
        return localPoolConfiguration;
    }
    /**
     * Callable for loading the configurations
     *
     */
    private static final class ConfigurationLoader implements Callable<LocalPoolConfiguration> {

        private final SecureConfiguration globalSettings;
        private final Path poolFolder;
        private final Wallets wallets;

        /**
         * Constructor
         *
         * @param wallets        Wallets provider
         * @param poolFolder     pool folder
         * @param globalSettings global settings defaults
         */
        private ConfigurationLoader(Wallets wallets, Path poolFolder, SecureConfiguration globalSettings) {
            this.wallets = wallets;
            this.poolFolder = poolFolder;
            this.globalSettings = globalSettings;
        }

        /**
         * Loader call method
         */
        @Override
        public LocalPoolConfiguration call() throws IOException {
            try {
                // Read the pool specific properties
                Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
                // The global settings passed in at construction are used on every load, so later
                // changes to settings.xml need a new locator through ensureLatest.
                ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);

                // Combine the global and pool settings
                ConfigurationMap merged = merge(globalSettings, conf);

                // Wallet
                Wallet wallet = wallets.read(poolFolder);
                return new LocalPoolConfiguration(merged, wallet);
            } catch (IOException e) {
                // Rewraps errors whose message names pool.xml into a message naming the pool,
                // which drops the original cause; a null message here would throw
                // NullPointerException.
                if (e.getMessage().contains("pool.xml")) {
                    throw new IOException("Could not open configuration file " + POOL_CONF_FILE + " for pool "
                        + poolFolder.getFileName().toString().toLowerCase());
                } else {
                    throw e;
                }
            }
        }

    }

}
