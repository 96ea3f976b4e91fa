/*
 * Provides the fusabase command, with install and uninstall subcommands, to the command-line
 * framework. execute binds the static BAAS_CLI option tree to this instance's handlers and runs
 * it. Each handler collects the declared options that are present, merges them with fixed product
 * parameters and gathers the remaining values by prompting or from stdin. It then writes the local
 * configuration and builds the PDB installer from the final settings. Install switches to a
 * non-interactive stdin path as soon as any non-interactive option is given, while uninstall
 * always prompts. Handler failures come back as error statuses, which execute rethrows.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.GenericPDBInstall;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.LocalConfigSetup;
import oracle.dbtools.installer.cli.ValidateOptions;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Command(
        name = BAASCommandLine.BAAS_COMMAND,
        description = @TranslatableText(type = BAASMessages.class, id = "BAAS_COMMAND_DESCRIPTION"),
        processArgs = true,
        documented = true)
public class BAASCommandLine implements CommandProvider {
    /**
     * When the user gives no --config, the absolute path of this folder becomes the config option.
     */
    private final Path defaultConfigFolder;
    /**
     * Built over the system console and used for interactive prompts; the non-interactive install
     * reads from the request's stdin instead.
     */
    private final CommandConsole console;
    private final Log log;
    private final SystemState system;
    private final CommandLineLog commandLineLog;
    /**
     * Holds every ConfigurationSetting singleton by qualifier name and is handed to
     * LocalConfigSetup whenever configuration is written.
     */
    private final Map<String, ConfigurationSetting> settings;

    /**
     * Stored as product.abbreviation and kept separate from the user-facing command name in
     * BAAS_COMMAND.
     */
    public static final String BAAS_ABBRV_INTERNAL = "baas";
    public static final String BAAS_COMMAND = "fusabase";

    private static final String INSTALL_SUBCOMMAND = "install";
    private static final String UNINSTALL_SUBCOMMAND = "uninstall";

    public static final String LOG_FOLDER_OPTION = "log-folder";

    /**
     * In a non-interactive install, this option's value must be exactly true or false.
     */
    public static final String FEATURE_BAAS_OPTION = "feature-fusabase";
    public static final String SECRET_ENC_KEY_STDIN_OPTION = "secret-enc-key-stdin";

    @Inject
    BAASCommandLine(@Named("commandlinelog") Log log, SystemState system, ConfigurationContext configurationContext,
            CommandLineLog commandLineLog, TypeReflections types) {
        this.log = log;
        this.system = system;
        this.console = CommandConsole.using(Secrets.getInstance(), system.console());
        this.defaultConfigFolder = configurationContext.folder();
        // When two settings share a name, the merge function keeps the first one, and TreeMap
        // keeps the names sorted.
        Map<String, ConfigurationSetting> settings = types.singletons().qualifiedInstances(ConfigurationSetting.class)
                .stream()
                .collect(
                        Collectors.toMap(q -> q.qualifier().name(), q -> q.get(), (setting1, setting2) -> setting1,
                                TreeMap::new));
        this.settings = settings;
        this.commandLineLog = commandLineLog;
    }

    @Override
    public int execute(Iterable<String> args) throws Exception {
        // The shared BAAS_CLI tree gets a shell and handlers on each call: fusabase alone routes
        // to showUsage, fusabase install to install and fusabase uninstall to uninstall.
        ShellCommand shell = ShellCommand.from(system);
        CommandLineInterface.Instance cli = BAAS_CLI
            .shell(shell)
            .onInvoke(BAAS_COMMAND).call(this::showUsage)
            .onInvoke(BAAS_COMMAND, INSTALL_SUBCOMMAND).call(this::install)
            .onInvoke(BAAS_COMMAND, UNINSTALL_SUBCOMMAND).call(this::uninstall);
        ExitStatus status = cli.command(BAAS_COMMAND).execute(this.log, this.system, args);
        // A failure carried in the status is rethrown as it is. A Throwable that is not an
        // Exception is cast to Error, so the caller sees the original type rather than only an
        // exit code.
        if (status.error().isPresent()) {
            Throwable t = status.error().get();
            if (t instanceof Exception) {
                throw (Exception)t;
            } else {
                throw (Error)t;
            }
        }
        return status.status();
    }

    private ExitStatus showUsage(Request request) {
        // With no arguments or with the help option, this prints usage; otherwise request.next()
        // lets dispatch move on to a subcommand.
        if (request.isHelpOptionPresent() || request.args().isEmpty()) {
            return request.usage();
        } else {
            return request.next();
        }
    }

    private ExitStatus install(Request request) {
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        // Subcommands take only options, and positional arguments are checked here before any
        // prompting happens.
        request.checkArgsIsEmpty();
        try {
            final SecureConfiguration cmdLineOptions = commandOptions(request);
            // Whenever defaultConfigFolder is set, commandOptions adds config, so in that case the
            // map is never empty and validation runs.
            if (!cmdLineOptions.isEmpty()) {
                boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build().isValidOptions();
                if (!valid) {
                    throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
                }
            }

            // Fixed product parameters are added first and the user's options after them.
            final SecureConfiguration installParams = ConfigurationMap
                .builder()
                .add(requiredParameters())
                .add(cmdLineOptions)
                .build();
            final SecureConfiguration installOptions;
            // Any one of the five non-interactive options selects this path, but --log-folder
            // alone does not. For example, --db-pool alone picks this path and then fails with the
            // message "requires: --admin-user, --password-stdin, --feature-fusabase".
            if (hasNonInteractiveInstallOption(cmdLineOptions)) {
                validateNonInteractiveInstallOptions(cmdLineOptions);
                // Built over the request's own stdin and stdout rather than the system console
                // used for interactive prompts.
                CommandConsole stdinConsole = CommandConsole.using(Secrets.getInstance(), request.system().in(),
                    request.system().out());
                installOptions = BAASNonInteractive
                    .builder(stdinConsole, log)
                    .cmdOptions(installParams)
                    .build()
                    .installParameters();
            } else {
                installOptions = BAASInteractive
                    .builder(console, log)
                    .installType(InstallType.INSTALL_BAAS)
                    .cmdOptions(installParams)
                    .showDBPools(true)
                    .showMultipleOptions(true)
                    .build()
                    .gatherPromptsForInstall();
            }

            InstallUtils.lookValues(log, installOptions, "fusabase");

            // Local configuration is written before the installer is built from the same options.
            updateConfiguration(installOptions);

            GenericPDBInstall.builder(log, installOptions).build();
        } catch (Exception e) {
            return request.error(e);
        }

        return request.ok();
    }

    private ExitStatus uninstall(Request request) {
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        request.checkArgsIsEmpty();
        try {
            final SecureConfiguration cmdLineOptions = commandOptions(request);
            if (!cmdLineOptions.isEmpty()) {
                boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build().isValidOptions();
                if (!valid) {
                    throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
                }
            }

            final SecureConfiguration installParams = ConfigurationMap
                .builder()
                .add(requiredParameters())
                .add(cmdLineOptions)
                .build();
            
            // Uninstall always prompts on the console, with showMultipleOptions set to false,
            // unlike install.
            final SecureConfiguration uninstallPromptResult = BAASInteractive
                    .builder(console, log)
                    .installType(InstallType.UNINSTALL_BAAS)
                    .cmdOptions(installParams)
                    .showDBPools(true)
                    .showMultipleOptions(false)
                    .build()
                    .gatherPromptsForUninstall();
                    
            final ConfigurationMap.Builder uninstallOptionsBuilder = ConfigurationMap.builder();
            // The mode is the text of the option chosen at the prompt, or null when the prompt
            // returns nothing.
            uninstallOptionsBuilder.add("baas_uninstall_mode", promptUninstallOptions());
            uninstallOptionsBuilder.add(uninstallPromptResult);
            uninstallOptionsBuilder.add(installParams);
            // Marks the run as an uninstall and sets feature.fusabase to false in the options
            // passed to updateConfiguration.
            uninstallOptionsBuilder.add("installer", "uninstall");
            uninstallOptionsBuilder.add("feature.fusabase", "false");
            
            final SecureConfiguration uninstallOptions = uninstallOptionsBuilder.build();
            InstallUtils.lookValues(log, uninstallOptions, "fusabase uninstall");
            updateConfiguration(uninstallOptions);
            GenericPDBInstall.builder(log, uninstallOptions).build();
        } catch (Exception e) {
            return request.error(e);
        }

        return request.ok();
    }

    /**
     * Copies, as strings, only the options the user actually gave, so absent options stay out of
     * the map and out of the check in hasNonInteractiveInstallOption.
     */
    private SecureConfiguration commandOptions(Request request) {
        final ConfigurationMap.Builder cmdOptions = ConfigurationMap.builder();

        for (String option : COMMAND_OPTIONS) {
            if (request.option(option).isPresent()) {
                cmdOptions.add(option, (String) request.option(option).as(String.class));
            }
        }
        // Falls back to the context's config folder, and adds nothing when that folder is null.
        if (!request.option("config").isPresent() && defaultConfigFolder != null) {
            cmdOptions.add("config", defaultConfigFolder.toAbsolutePath().toString());
            request.log().fine("Adding command line options - Key: " +
                "config" + " Value: " + defaultConfigFolder.toAbsolutePath().toString());
        }
        return cmdOptions.build();
    }

    /**
     * Returns true as soon as one listed option is present; a map with none of them gives false.
     */
    static boolean hasNonInteractiveInstallOption(SecureConfiguration cmdLineOptions) {
        for (String option : NON_INTERACTIVE_INSTALL_OPTIONS) {
            if (cmdLineOptions.containsKey(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers every missing required option into one message before it checks the feature value.
     * With only --admin-user given, the message lists --password-stdin, --feature-fusabase.
     */
    static void validateNonInteractiveInstallOptions(SecureConfiguration cmdLineOptions) throws InstallerException {
        StringBuilder missing = new StringBuilder();
        for (String option : REQUIRED_NON_INTERACTIVE_INSTALL_OPTIONS) {
            if (!cmdLineOptions.containsKey(option)) {
                if (missing.length() > 0) {
                    missing.append(", ");
                }
                missing.append("--").append(option);
            }
        }
        if (missing.length() > 0) {
            throw new InstallerException("Non-interactive Fusabase installation requires: " + missing);
        }

        String featureBaas = cmdLineOptions.get(FEATURE_BAAS_OPTION);
        // The comparison is case-sensitive, so "TRUE" or "yes" throws. A missing value has already
        // been reported by the check above.
        if (!"true".equals(featureBaas) && !"false".equals(featureBaas)) {
            throw new InstallerException("Option --" + FEATURE_BAAS_OPTION + " must be either true or false");
        }
    }

    /**
     * product.name and product.version come from BAASMessages, while schema.name is a fixed value.
     */
    private SecureConfiguration requiredParameters() {
        return ConfigurationMap.builder()
                .add("product.name", BAASMessages.get("PRODUCT_NAME"))
                .add("product.abbreviation", BAAS_ABBRV_INTERNAL)
                .add("product.version", prodVersion())
                .add("schema.name", schemaName())
                .build();
    }

    private String prodVersion() {
        return BAASMessages.get("PRODUCT_VERSION");
    }

    private String schemaName() {
        return "BAAS_TEST";
    }

    private void updateConfiguration(SecureConfiguration installSettings) throws Exception {
        // install.type is put into the map returned by toMap() before that map is copied below.
        installSettings.toMap().put("install.type", new TextImpl("baas"));

        // Builds from that map and adds installSettings again, so install.type goes into
        // LocalConfigSetup together with the settings.
        SecureConfiguration updatedSettings = ConfigurationMap.from(installSettings.toMap()).modify()
                .add(installSettings)
                .build();

        LocalConfigSetup localConfig = new LocalConfigSetup(commandLineLog, settings, updatedSettings, null);
        localConfig.updateConfiguration();
    }

    private String promptUninstallOptions() throws Exception {
        Prompt continuePrompt = Prompt.builder()
            .headingInstruction(BAASMessages.from("HDR_PROMPT_UNINSTALL_OPTION"))
            .addOption(BAASMessages.from("OPT_UNINSTALL_METADATA_AND_COMPONENTS"))
            .addOption(BAASMessages.from("OPT_UNINSTALL_KEEP_METADATA"))
            .build();
        // "1" is passed as the prompt's default answer, and a null result is returned as null.
        TextOrTextSecret promptResult = continuePrompt.prompt(console, "1");
        return promptResult != null ? promptResult.getText() : null;
    }

    private static final String DB_POOL = "db-pool";
    private static final String ADMIN_USER = "admin-user";
    private static final String PASSWORD_STDIN = "password-stdin";
    /**
     * Lists every option either subcommand may carry, and commandOptions checks each one on every
     * request.
     */
    private static final List<String> COMMAND_OPTIONS = List.of(LOG_FOLDER_OPTION, DB_POOL, ADMIN_USER, PASSWORD_STDIN,
            FEATURE_BAAS_OPTION, SECRET_ENC_KEY_STDIN_OPTION);
    /**
     * The same list without log-folder, which works in either install mode.
     */
    private static final List<String> NON_INTERACTIVE_INSTALL_OPTIONS = List.of(DB_POOL, ADMIN_USER, PASSWORD_STDIN,
            FEATURE_BAAS_OPTION, SECRET_ENC_KEY_STDIN_OPTION);
    /**
     * db-pool and secret-enc-key-stdin stay optional even in a non-interactive install.
     */
    private static final List<String> REQUIRED_NON_INTERACTIVE_INSTALL_OPTIONS = List.of(ADMIN_USER, PASSWORD_STDIN,
            FEATURE_BAAS_OPTION);

    /**
     * install declares all six options, while uninstall declares only log-folder.
     */
    private static final CommandLineInterface BAAS_CLI = CommandLine.cli()
        .modify()
            .startCommand(BAAS_COMMAND, BAASMessages.from("BAAS_COMMAND_DESCRIPTION"))
                .startCommand(INSTALL_SUBCOMMAND, BAASMessages.from("BAAS_INSTALL_DESCRIPTION"))
                    .option(CommandLineInterface.Option
                            .builder(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
                                    OptionArguments.FOLDER))
                    .option(CommandLineInterface.Option
                            .builder(DB_POOL, InstallCommandLineMessages.from("DESCRIP_DB_POOL_OPTION"),
                                    OptionArguments.DB_POOL))
                    .option(CommandLineInterface.Option
                            .builder(ADMIN_USER, BAASMessages.from("DESCRIP_ADMIN_USER_OPTION"),
                                    OptionArguments.STRING))
                    .option(CommandLineInterface.Option
                            .builder(PASSWORD_STDIN, InstallCommandLineMessages.from("DESCRIP_PASSWORD_STDIN_OPTION")))
                    .option(CommandLineInterface.Option
                            .builder(FEATURE_BAAS_OPTION, BAASMessages.from("BAAS_CONFIGURATION_LEVEL_DESCRIPTION"),
                                    OptionArguments.STRING))
                    .option(CommandLineInterface.Option
                            .builder(SECRET_ENC_KEY_STDIN_OPTION, BAASMessages.from("BAAS_ENCRYPTION_KEY_DESCRIPTION")))
                .endCommand()
                .startCommand(UNINSTALL_SUBCOMMAND, BAASMessages.from("BAAS_UNINSTALL_DESCRIPTION"))
                    .option(CommandLineInterface.Option
                            .builder(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
                                    OptionArguments.FOLDER))
                .endCommand()
            .endCommand()
        .build();
}
