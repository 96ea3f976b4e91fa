/*
 * Turns an injected configuration folder into two locations: a defaults.xml of shared settings and
 * a conf/ folder of per-pool XML files. The defaults are read once, when the object is built, and
 * per-pool loading is handed to a ConfigurationLoader. Pool identifiers come from the names of the
 * XML files in conf/. Changes go through an Updater from startUpdate, which writes or deletes
 * files inside the folder and records which pools changed. When no folder is injected, loader
 * stays null, so conf returns null and the enumeration is empty.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(value = {DataSourceConfigurationsProvider.class, DataSourceConfigurations.class, DataSourceEnumerator.class})
@ApplicationScoped()
public class DataSourceConfigurationsProvider implements DataSourceConfigurations, DataSourceEnumerator
{

    @Inject
    public DataSourceConfigurationsProvider(final Log log, final IOStreams streams,
                                            @Named("conf.use.wallet") final boolean useWallet,
                                            @Optional final Wallet wallet,
                                            @Named("conf-folder") @Optional final Path configurationFolder,
                                            @Named("resource.templates.enabled") final boolean resourceTemplatesEnabled)
    {
        // The folder is made absolute once, so poolFolder, defaultConf, the loader and the
        // containment check all start from the same root.
        final Path confFolder = null == configurationFolder ? null : configurationFolder.toAbsolutePath();
        this.log = log;
        this.streams = streams;
        this.poolFolder = null == confFolder ? null : poolFolder(confFolder);
        this.defaultConf = defaultConf(confFolder);
        // This is a snapshot taken at construction: defaults() keeps returning it even after an
        // Updater overwrites defaults.xml. A missing or null path gives EMPTY, and a read failure
        // is logged at fine and also gives EMPTY.
        this.defaults = defaults(defaultConf);
        // The wallet reaches the loader only when conf.use.wallet is true; otherwise it passes
        // null even if a wallet was injected.
        this.loader = null == confFolder ? null : new ConfigurationLoader(log, defaultConf, poolFolder, useWallet ? wallet : null, resourceTemplatesEnabled);
        this.confFolder = confFolder;
    }

    @Override
    public SecureConfiguration conf(final DataSourceIdentifier id)
    {
        // There is no loader when no configuration folder was injected, so there is nothing to
        // resolve.
        if (null == loader)
        {
            return null;
        }

        try
        {
            if (null == id)
            {
                // A null id returns the construction-time snapshot, even if defaults.xml has since
                // been removed.
                return defaults();
            }
            else if (!Files.exists(defaultConf))
            {
                // If the defaults.xml can't be found, don't return any configuration.
                return null;
            }
            else
            {
                return loader.load(id);
            }
        }
        catch (final IOException e)
        {
            if (e instanceof NoSuchFileException)
            {
                // Missing configuration files are logged as finer rather than warning
                log.finer(e);
            }
            else
            {
                log.warning(e);
            }
        }

        return null;
    }

    // Each call builds a new set from the *.xml files currently in conf/. The LinkedHashSet keeps
    // directory-listing order and drops repeats, so two files that give the same base name and
    // pool type yield one identifier. If the listing fails partway, the warning is logged and the
    // identifiers gathered so far are returned.
    @Override
    public Iterable<DataSourceIdentifier> dataSourceIdentifiers()
    {
        if (null == this.loader)
        {
            return Collections.<DataSourceIdentifier>emptySet();
        }

        final Set<DataSourceIdentifier> ids = new LinkedHashSet<DataSourceIdentifier>();

        if (null != poolFolder && Files.exists(poolFolder))
        {

            try (final DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml"))
            {
                for (final Path poolFile : poolFiles)
                {
                    final String name = poolFile.getFileName().toString();
                    final PoolType poolType = PoolType.poolType(name);
                    final String basePoolName = PoolType.basePoolName(name);
                    final DataSourceIdentifier id = DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
                    ids.add(id);
                }
            }
            catch (final IOException e)
            {
                log.warning(e);
            }
        }

        return ids;
    }

    @Override
    public SecureConfiguration defaults()
    {
        return defaults;
    }

    // Each update gets its own Updater, which records which pools changed until finish is called.
    // Like retrieveConfiguration, it needs the folder's defaults.xml: a folder of the current
    // layout has none, and no file is written to or removed from it.
    Updater startUpdate() throws NoSuchFileException
    {
        if (!Files.exists(defaultConf))
        {
            throw new NoSuchFileException(defaultConf.toString());
        }
        return new Updater();
    }

    // Non-static, so it uses the enclosing provider's paths and its store method. Its only state
    // is what one update has touched.
    class Updater
    {

        // The path of the wallet in the config folder for global wallet
        private static final String GLOBAL_WALLET_FILE_NAME = "global/wallet/cwallet.sso";

        /**
         * Set when defaults.xml or the global wallet is stored; from then on, finish returns null
         * however many pools were also recorded.
         */
        private boolean defaultsUpdated = false;
        /**
         * Removing and then storing the same pool adds its identifier twice, because nothing here
         * removes repeats.
         */
        private final List<DataSourceIdentifier> updatedPools = new ArrayList<DataSourceIdentifier>();

        /**
         * The list returned is this Updater's own field, so later store or remove calls on the
         * same Updater still change it.
         */
        List<DataSourceIdentifier> finish()
        {
            // Returns null when the defaults were updated, otherwise the updated pools
            if (defaultsUpdated)
            {
                return null;
            }
            else
            {
                return updatedPools;
            }
        }

        boolean removeConfigurationResource(final String name) throws IOException
        {
            if (name.startsWith("conf/") && name.endsWith(".xml"))
            {
                // The name resolves against the conf/ folder's parent, so "conf/x.xml" becomes
                // <folder>/conf/x.xml. The check comes before the delete, so a name that
                // normalizes outside the folder fails with AccessDeniedException. A missing file
                // makes Files.delete throw before any pool is recorded.
                final Path path = defaultConf.getParent().resolve(name);
                checkWithinConfigurationFolder(path);
                Files.delete(path);
                final DataSourceIdentifier id = id(path);
                updatedPools.add(id);
                return true;
            }
            return false;
        }

        boolean storeConfigurationResource(final String name, final InputStream content) throws IOException
        {
            // Case-insensitive match, but the file is always written to the defaultConf path,
            // whatever casing the name used.
            if (DEFAULTS_FILE_NAME.equalsIgnoreCase(name))
            {
                store(DataSourceConfigurationsProvider.this.defaultConf, content);
                defaultsUpdated = true;
                return true;
            }
            else if (name.startsWith("conf/") && name.endsWith(".xml"))
            {
                final Path path = DataSourceConfigurationsProvider.this.defaultConf.getParent().resolve(name);
                // Unlike removal, the containment check runs inside store, before anything is
                // written.
                DataSourceConfigurationsProvider.this.store(path, content);
                final DataSourceIdentifier id = id(path);
                updatedPools.add(id);
                return true;
            }
            else if (GLOBAL_WALLET_FILE_NAME.equalsIgnoreCase(name))
            {
                // store creates the global/wallet directories when they are missing.
                final Path path = DataSourceConfigurationsProvider.this.defaultConf.getParent().resolve(name);
                DataSourceConfigurationsProvider.this.store(path, content);
                defaultsUpdated = true;
                return true;
            }
            // Names that match none of the three forms write nothing, and the caller receives
            // false.
            return false;
        }

        /**
         * Uses the same PoolType derivation as dataSourceIdentifiers, so identifiers recorded here
         * match the ones enumerated from disk.
         */
        private DataSourceIdentifier id(final Path path)
        {
            final String text = path.getFileName().toString();
            final String basePoolName = PoolType.basePoolName(text);
            final PoolType poolType = PoolType.poolType(text);
            final DataSourceIdentifier id = DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
            return id;
        }
    }

    /**
     * Gets the path to the defaults.xml file containing shared configuration.
     * @param confFolder to derive the defaults.xml path from
     * @return Path of the defaults.xml file
     */
    static Path defaultConf(final Path confFolder)
    {
        return null == confFolder ? null : confFolder.resolve(DEFAULTS_FILE_NAME);
    }

    /**
     * Gets the Path of the conf directory containing pool configurations
     *
     * @param confFolder to derive the conf folder path
     * @return Path of the pool specific conf directory
     */
    static Path poolFolder(final Path confFolder)
    {
        // Path.resolve drops the trailing slash, so this is the folder's "conf" child.
        return null == confFolder ? null : confFolder.resolve("conf/");
    }

    // Requires a configuration folder and an existing defaults.xml; otherwise opening the first
    // entry fails. Pool entries are named relative to the configuration folder, for example
    // conf/x.xml, which is the name form that storeConfigurationResource accepts.
    void retrieveConfiguration(final ZipBuilder zip) throws IOException
    {
        final Path confFolder = poolFolder.getParent();
        add(zip, DEFAULTS_FILE_NAME, defaultConf);
        try (DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml"))
        {
            for (final Path poolFile : poolFiles)
            {
                final String name = confFolder.relativize(poolFile).toString();
                add(zip, name, poolFile);
            }
        }
    }

    private void add(final ZipBuilder zip, final String zipPath, final Path diskPath) throws IOException
    {
        // The file stream is closed as soon as its entry is added, so only one file is open at a
        // time.
        try (InputStream content = Files.newInputStream(diskPath))
        {
            zip.addEntry(zipPath, content);
        }
    }

    private void checkWithinConfigurationFolder(final Path path) throws java.nio.file.AccessDeniedException
    {
        // Both sides are made absolute and normalized, so ".." segments cannot step outside.
        // Path.startsWith compares whole name elements, so /a/confX is not counted as inside
        // /a/conf.
        final Path absolutePath = path.toAbsolutePath().normalize();
        final Path normalizedConfFolder = confFolder.toAbsolutePath().normalize();
        if (!absolutePath.startsWith(normalizedConfFolder))
            throw new java.nio.file.AccessDeniedException(path.toString());
    }

    private SecureConfiguration defaults(final Path path)
    {
        try
        {
            return read(path);
        }
        catch (IOException e)
        {
            log.fine(e);
            return EMPTY;
        }
    }

    private void store(final Path path, final InputStream content) throws IOException
    {
        // The containment check runs before any directory is created or any byte is written.
        checkWithinConfigurationFolder(path);
        oracle.dbtools.common.util.Files.mkdirs(path.getParent());
        // Files.newOutputStream creates the file or truncates an existing one. Only the output
        // stream is closed here; the content stream is left to the caller.
        try (final OutputStream out = Files.newOutputStream(path))
        {
            streams.copy(content, out);
        }
    }

    private static SecureConfiguration read(final Path path) throws IOException
    {
        SecureConfiguration conf = EMPTY;

        // A null path or a missing file leaves EMPTY, so only an existing file is parsed.
        if (null != path && Files.exists(path))
        {
            conf = ConfigurationMap.read(path);
        }

        return conf;
    }

    private final Log log;
    private final IOStreams streams;
    private final Path confFolder;
    private final Path poolFolder;
    private final Path defaultConf;
    private final SecureConfiguration defaults;
    private final ConfigurationLoader loader;
    private static final String DEFAULTS_FILE_NAME = "defaults.xml";
    private final static ConfigurationMap EMPTY = ConfigurationMap.empty();

}
