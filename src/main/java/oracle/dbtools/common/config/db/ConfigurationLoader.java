package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the configuration of a pool of the older layout: the pool's file {@code conf/<pool>[suffix].xml}
 * laid over {@code defaults.xml}, and the pool's passwords from the configuration folder's wallet,
 * where they are kept under the pool file's name, e.g. {@code apex_pu.db.password}.
 */
final class ConfigurationLoader {
    private static final String[] SECRETS = {DatabaseConstants.DB_PASSWORD, DatabaseConstants.DB_ADMIN_PASSWORD,
        DatabaseConstants.DB_CDB_ADMIN_PASSWORD};
    private static final String RESOURCE_TEMPLATES_ENABLED = "resource.templates.enabled";

    private final Log log;
    private final Path defaultsXml;
    private final Path poolFolder;
    private final Wallet wallet;
    private final boolean resourceTemplatesEnabled;

    ConfigurationLoader(final Log log, final Path defaultsXml, final Path poolFolder, final Wallet wallet,
            final boolean resourceTemplatesEnabled) {
        this.log = log;
        this.defaultsXml = defaultsXml;
        this.poolFolder = poolFolder;
        this.wallet = wallet;
        this.resourceTemplatesEnabled = resourceTemplatesEnabled;
    }

    /**
     * Read the configuration of a pool
     * @param id the pool
     * @return the configuration
     * @throws NoSuchFileException if the pool has no file
     * @throws IOException if a file cannot be read
     */
    SecureConfiguration load(final DataSourceIdentifier id) throws IOException {
        // A pool without a type is read from the PL/SQL pool file name.
        final PoolType type = id.poolType() == null ? PoolType.PLSQL : id.poolType();
        final String fileName = type.fileName(id.pool());
        final Path poolFile = poolFolder.resolve(fileName);
        // The pool file is required; the defaults file is optional.
        if (!Files.isRegularFile(poolFile)) {
            throw new NoSuchFileException(poolFile.toString());
        }
        final Map<String, TextOrTextSecret> conf = new LinkedHashMap<>();
        if (Files.isRegularFile(defaultsXml)) {
            // Defaults go in first, so the pool file's values replace them while the defaults' key
            // order is kept.
            conf.putAll(ConfigurationMap.read(defaultsXml).toMap());
        }
        conf.putAll(ConfigurationMap.read(poolFile).toMap());
        // Put after both files, so neither file can override this server setting.
        conf.put(RESOURCE_TEMPLATES_ENABLED, new TextImpl(String.valueOf(resourceTemplatesEnabled)));
        if (wallet != null) {
            // Relies on the name ending in ".xml": e.g. "apex_pu.xml" gives the prefix "apex_pu.",
            // so the wallet key becomes "apex_pu.db.password".
            final String prefix = fileName.substring(0, fileName.length() - ".xml".length()) + ".";
            for (final String secret : SECRETS) {
                // A wallet secret is stored under the plain key and replaces any value from the
                // files.
                addSecret(conf, prefix + secret, secret);
            }
        }
        return ConfigurationMap.from(conf);
    }

    private void addSecret(final Map<String, TextOrTextSecret> conf, final String walletKey, final String key) {
        try {
            if (wallet.contains(walletKey)) {
                conf.put(key, new SecretImpl(wallet.getSecret(walletKey)));
            }
        } catch (WalletException e) {
            // Only the message is logged; the pool loads without that secret.
            log.warning("The wallet entry: " + walletKey + " cannot be read: " + e.getMessage());
        }
    }
}
