/*
 * Gathers the administrator user name and password an installer run connects with. A Builder takes
 * the console, log, command options and install type; getUsersSecret then takes the user from the
 * admin-user option or a console prompt, reads the password as a secret, and returns both in a new
 * configuration under ADMIN_USER and ADMIN_PASSWORD.
 */
package oracle.dbtools.installer.cli;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The administrator credentials an install connects with: the user from {@code --admin-user} or
 * asked for, the password read from the console (with {@code --password-stdin} the console is
 * standard input).
 */
public final class UsersSecret {
    /** The administrator user name; not a configuration setting, so it is never stored */
    public static final String ADMIN_USER = "installer.admin.user";
    /** The administrator password */
    public static final String ADMIN_PASSWORD = "installer.admin.password";

    private final CommandConsole console;
    private final Log log;
    private final SecureConfiguration options;
    private final InstallType type;

    private UsersSecret(final Builder builder) {
        this.console = builder.console;
        this.log = builder.log;
        // Null options become an empty configuration, so getUsersSecret needs no null check and
        // simply prompts for the user.
        this.options = builder.options == null ? ConfigurationMap.empty() : builder.options;
        this.type = builder.type;
    }

    public static Builder builder(final CommandConsole console, final Log log) {
        return new Builder(console, log);
    }

    /**
     * @return {@value #ADMIN_USER} and {@value #ADMIN_PASSWORD}
     * @throws InstallerException when either is not given
     */
    public SecureConfiguration getUsersSecret() throws InstallerException {
        String user = options.get("admin-user");
        // A blank option value counts as not given and leads to the prompt.
        if (user == null || user.isBlank()) {
            user = console.readLine(InstallCommandLineMessages.get("PROMPT_ADMIN_USER") + " ");
        }
        // Checked again because the console answer may itself be null or blank; the name is
        // trimmed only where it is used.
        if (user == null || user.isBlank()) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ADMIN_USER"));
        }
        final TextSecret password = console.readSecret(InstallCommandLineMessages.get("PROMPT_ADMIN_PASSWORD", user.trim()) + " ");
        // A null or empty password stops the run here instead of returning credentials without
        // one.
        if (SecretsUtil.isNullOrEmpty(password)) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ADMIN_PASSWORD"));
        }
        // Only the user name is logged, never the password; type logs as null when installerType
        // was not called.
        log.fine(type + ": administrator " + user.trim());
        return ConfigurationMap.builder().add(ADMIN_USER, user.trim()).add(ADMIN_PASSWORD, password).build();
    }

    public static final class Builder {
        private final CommandConsole console;
        private final Log log;
        private SecureConfiguration options;
        private InstallType type;

        private Builder(final CommandConsole console, final Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder commandOptions(final SecureConfiguration options) {
            this.options = options;
            return this;
        }

        public Builder installerType(final InstallType type) {
            this.type = type;
            return this;
        }

        public UsersSecret build() {
            return new UsersSecret(this);
        }
    }
}
