package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Stores an install's values in the configuration folder: each value whose name is a declared
 * setting goes to the pool's {@code databases/<db-pool>/pool.xml}, or to
 * {@code global/settings.xml} when no pool is named. Other values (options, credentials) are not
 * stored.
 */
public final class LocalConfigSetup {
    private final CommandLineLog log;
    private final Map<String, ConfigurationSetting> settings;
    private final SecureConfiguration values;
    private final Path folder;

    /**
     * @param folder the configuration folder, or null for the one in the value {@code config}
     */
    public LocalConfigSetup(final CommandLineLog log, final Map<String, ConfigurationSetting> settings,
            final SecureConfiguration values, final Path folder) {
        this.log = log;
        this.settings = settings;
        this.values = values;
        this.folder = folder;
    }

    public void updateConfiguration() throws IOException {
        // An explicit folder wins over the config value. With neither, Path.of(null) throws
        // NullPointerException.
        final Path config = folder != null ? folder : Path.of(values.get("config"));
        final String pool = values.get("db-pool");
        // Without db-pool the global settings file is written. Otherwise the pool name becomes a
        // folder name, which is why ValidateOptions allows only a plain name.
        final Path file = pool == null ? config.resolve(ConfigurationContext.GLOBAL_SETTINGS)
                : config.resolve("databases").resolve(pool).resolve("pool.xml");
        // An existing file is modified, so settings not given in this run are kept. Otherwise a
        // new file is started.
        final ConfigurationMap.Builder updated = Files.isRegularFile(file) ? ConfigurationMap.read(file).modify()
                : ConfigurationMap.builder();
        // Collects the names that were written, for the log line only.
        final List<String> names = new ArrayList<>();
        for (final String name : values.propertyNames()) {
            if (settings.containsKey(name)) {
                updated.add(name, values.getTextOrTextSecret(name));
                names.add(name);
            }
        }
        // The pool's folder may not exist yet for a new pool.
        Files.createDirectories(file.getParent());
        try (InputStream in = updated.build().asInputStream()) {
            // The whole file is rewritten from the merged map.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Only names are logged, so secret values never reach the log.
        log.info("Updated " + file + ": " + String.join(", ", names));
    }
}
