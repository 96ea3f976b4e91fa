package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Steps shared by the installer commands: reading a pool's configuration, reading the encryption
 * key and checking folders.
 */
public abstract class BaseCLI {
    /** The key of the Fusabase encryption key setting */
    protected static final String BAAS_ENCRYPTION_KEY = "fusabase.secret.encKey";

    protected BaseCLI() {
    }

    /**
     * The settings of a pool, its {@code databases/<pool>/pool.xml} laid over the global
     * {@code global/settings.xml} of the configuration folder.
     *
     * @return the settings, or null when the pool does not exist
     */
    protected SecureConfiguration getConfiguration(final Log log, final String configDir, final String pool)
        throws IOException {
        final Path folder = Path.of(configDir);
        final Path poolFile = folder.resolve("databases").resolve(pool).resolve("pool.xml");
        // A missing pool gives null, not an error, so callers must check for it. A folder at that
        // path also counts as missing.
        if (!Files.isRegularFile(poolFile)) {
            log.fine("No pool configuration " + poolFile);
            return null;
        }
        // Only pool.xml has to exist. The global file is read only when it is present.
        final Path global = folder.resolve(ConfigurationContext.GLOBAL_SETTINGS);
        // The pool layer is added after the global one, which keeps the contract of pool settings
        // laid over global ones. Swapping the two adds would change which value wins.
        return ConfigurationMap.builder()
                               .add(Files.isRegularFile(global) ? ConfigurationMap.read(global) : null)
                               .add(ConfigurationMap.read(poolFile))
                               .build();
    }

    /**
     * Reads the Fusabase encryption key from the console.
     *
     * @return the key as the setting {@value #BAAS_ENCRYPTION_KEY}, absent when nothing was entered
     */
    protected SecureConfiguration promptBAASEncryptionKey(final CommandConsole console) {
        // The trailing space keeps typed input apart from the prompt text.
        final TextSecret key = console.readSecret(InstallCommandLineMessages.get("PROMPT_ENCRYPTION_KEY") + " ");
        return ConfigurationMap.builder().add(BAAS_ENCRYPTION_KEY, key).build();
    }

    /**
     * A folder option as a setting: the folder's absolute path under {@code key}.
     *
     * @param create whether to create the folder when it does not exist
     * @throws IOException when it is not a folder or cannot be created
     */
    protected SecureConfiguration getFolder(final Log log, final String folder, final String key, final boolean create)
        throws IOException {
        // Made absolute first so the stored setting does not depend on the working directory of a
        // later run.
        final Path path = Path.of(folder).toAbsolutePath();
        // With create false, a missing folder falls through to the check below and fails there.
        if (create && !Files.exists(path)) {
            log.fine("Creating folder " + path);
            Files.createDirectories(path);
        }
        // This also rejects a regular file at the path, whether or not create was asked.
        if (!Files.isDirectory(path)) {
            throw new IOException(InstallCommandLineMessages.get("INVALID_FOLDER", key, path));
        }
        return ConfigurationMap.builder().add(key, path.toString()).build();
    }
}
