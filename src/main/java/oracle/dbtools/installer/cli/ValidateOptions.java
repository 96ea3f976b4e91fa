package oracle.dbtools.installer.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks the values of the installer's command line options: options that take a value have one,
 * a log folder is a folder when it exists, and a pool name is a plain name.
 */
public final class ValidateOptions {
    /**
     * Options that must carry a value when given. An absent option passes, but a present and blank
     * one fails.
     */
    private static final List<String> VALUED = List.of("log-folder", "db-pool", "admin-user", "feature-fusabase");

    private final Log log;
    private final SecureConfiguration options;

    private ValidateOptions(final Log log, final SecureConfiguration options) {
        this.log = log;
        this.options = options;
    }

    public static Builder builder(final Log log) {
        return new Builder(log);
    }

    /**
     * @return true when all options are valid; each invalid one is logged
     */
    public boolean isValidOptions() {
        boolean valid = true;
        // Every option is checked rather than stopping at the first, so all problems are logged in
        // one run.
        for (final String option : VALUED) {
            if (options.containsKey(option) && blank(options.get(option))) {
                log.severe(InstallCommandLineMessages.get("INVALID_OPTION_VALUE", option));
                valid = false;
            }
        }
        final String folder = options.get("log-folder");
        // A log folder that does not exist yet passes. Only an existing path that is not a folder
        // fails.
        if (!blank(folder) && Files.exists(Path.of(folder)) && !Files.isDirectory(Path.of(folder))) {
            log.severe(InstallCommandLineMessages.get("INVALID_FOLDER", "log-folder", folder));
            valid = false;
        }
        final String pool = options.get("db-pool");
        // Allows letters, digits, '_', '.' and '-' only. "hr-1.test" passes, while "a/b" and "x y"
        // fail.
        if (!blank(pool) && !pool.matches("[A-Za-z0-9_.\\-]+")) {
            log.severe(InstallCommandLineMessages.get("INVALID_POOL_NAME", "db-pool", pool));
            valid = false;
        }
        return valid;
    }

    private static boolean blank(final String value) {
        return value == null || value.isBlank();
    }

    public static final class Builder {
        private final Log log;
        private SecureConfiguration options;

        private Builder(final Log log) {
            this.log = log;
        }

        public Builder options(final SecureConfiguration options) {
            this.options = options;
            return this;
        }

        public ValidateOptions build() {
            return new ValidateOptions(log, options);
        }
    }
}
