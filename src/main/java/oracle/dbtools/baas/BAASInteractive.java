/*
 * Gathers BAAS install and uninstall parameters from the command-line options and asks on the
 * console only for what those leave open. The install path first runs the whole uninstall
 * gathering, which supplies the pool, its connection, the administrator secrets and the pool's
 * stored encryption key. It then adds the feature switch, the key, the validated schema name and,
 * when given, the log folder. The Builder fixes the console and log, and its flags decide whether
 * pools and the feature are prompted for or defaulted.
 */
package oracle.dbtools.baas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.UsersSecret;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Builds the install or uninstall parameters for BAAS by asking on the console for what the
 * command line does not give: the pool, the administrator credentials and whether to enable the
 * feature.
 */
public class BAASInteractive extends BaseCLI
{
  private final CommandConsole console;
  private final Log log;
  private final InstallType installType;
  private final SecureConfiguration cmdOptions;
  private final boolean showDBPools;
  private final boolean showMultipleOptions;

  private BAASInteractive( Builder builder )
  {
    this.console = builder.console;
    this.log = builder.log;
    this.installType = builder.installType;
    // A null option set becomes an empty map, so every later cmdOptions.get call works without a
    // null check.
    this.cmdOptions = builder.cmdOptions == null ? ConfigurationMap.empty() : builder.cmdOptions;
    this.showDBPools = builder.showDBPools;
    this.showMultipleOptions = builder.showMultipleOptions;
  }

  public static Builder builder( CommandConsole console, Log log )
  {
    return new Builder( console, log );
  }

  /**
   * The same parameters as a non-interactive install; the feature switch is asked for when
   * several options are shown, and the stored encryption key is kept or a new one generated.
   */
  public SecureConfiguration gatherPromptsForInstall() throws Exception
  {
    // The uninstall result already holds the pool, its connection, the credentials and the pool's
    // stored encryption key, so install only adds to it.
    SecureConfiguration common = gatherPromptsForUninstall();
    String feature = cmdOptions.get( "feature-fusabase" );
    if ( NullOrEmpty.nullOrEmpty( feature ) )
      feature = showMultipleOptions ? promptFeature() : "true";

    TextSecret existingKey = common.getSecret( BAAS_ENCRYPTION_KEY );
    // The key stored in the pool configuration is reused; a new one is generated only when the
    // pool has none or it is empty.
    TextSecret key = SecretsUtil.isNullOrEmpty( existingKey ) ? SecretsUtil.generateBAASEncryptionKey() : existingKey;

    // The schema name is looked up in the command options together with the gathered parameters,
    // and BAASSchemaInfo throws InstallerException when it is missing or not a plain identifier.
    SecureConfiguration schema = BAASSchemaInfo.builder( console, log )
                                               .installType( installType )
                                               .build()
                                               .schemaParameters( ConfigurationMap.builder()
                                                                                  .add( cmdOptions )
                                                                                  .add( common )
                                                                                  .build() );
    // The log folder is resolved under the key log.folder only when the option is given; otherwise
    // null is passed to the builder.
    String logFolder = cmdOptions.get( "log-folder" );
    return ConfigurationMap.builder()
                           .add( common )
                           .add( "feature.fusabase", feature )
                           .add( BAAS_ENCRYPTION_KEY, key )
                           .add( schema )
                           .add( NullOrEmpty.nullOrEmpty( logFolder ) ? null : getFolder( log, logFolder, "log.folder", true ) )
                           .build();
  }

  /**
   * The pool (asked for among the configured pools when several exist), its connection and the
   * administrator credentials.
   */
  public SecureConfiguration gatherPromptsForUninstall() throws Exception
  {
    String configLocation = cmdOptions.get( "config" );
    // The pool configuration is read from this folder, so without it nothing can be gathered.
    if ( NullOrEmpty.nullOrEmpty( configLocation ) )
      throw new InstallerException( "An existing ORDS configuration folder is required" );

    String dbPool = cmdOptions.get( "db-pool" );
    if ( NullOrEmpty.nullOrEmpty( dbPool ) )
      dbPool = showDBPools ? choosePool( configLocation ) : BAASNonInteractive.databasePool( cmdOptions );

    SecureConfiguration poolConfiguration = getConfiguration( log, configLocation, dbPool );
    // A null configuration means the named pool has no configuration in the folder, which is
    // reported before any credentials are asked for.
    if ( poolConfiguration == null )
      throw new InstallerException( "ORDS database pool '" + dbPool + "' does not exist" );

    SecureConfiguration userSecrets = UsersSecret.builder( console, log )
                                                 .commandOptions( cmdOptions )
                                                 .installerType( installType )
                                                 .build()
                                                 .getUsersSecret();
    return ConfigurationMap.builder()
                           .add( cmdOptions )
                           .add( "db-pool", dbPool )
                           .add( BAASNonInteractive.connectionInformation( poolConfiguration ) )
                           .add( userSecrets )
                           .add( BAAS_ENCRYPTION_KEY, poolConfiguration.getSecret( BAAS_ENCRYPTION_KEY ) )
                           .build();
  }

  private String choosePool( String configLocation ) throws IOException, InstallerException
  {
    List<String> pools;
    // Pool names are the subfolder names of <config>/databases; a missing folder gives an empty
    // stream and so the ERR_NO_POOLS error.
    Path databases = Path.of( configLocation, "databases" );
    try ( Stream<Path> folders = Files.isDirectory( databases ) ? Files.list( databases ) : Stream.empty() )
    {
      // Sorting fixes the order of the numbered options, which the answer is later mapped back
      // onto.
      pools = folders.filter( Files::isDirectory ).map( p -> p.getFileName().toString() ).sorted()
                     .collect( Collectors.toList() );
    }
    if ( pools.isEmpty() )
      throw new InstallerException( InstallCommandLineMessages.get( "ERR_NO_POOLS", configLocation ) );
    // A single pool is used without asking.
    if ( pools.size() == 1 )
      return pools.get( 0 );

    Prompt.Builder prompt = Prompt.builder().headingInstruction( InstallCommandLineMessages.from( "HDR_DB_POOLS" ) );
    for ( String pool : pools )
      prompt.addOption( new TranslatableMessage( pool ) );
    // The default answer "1" selects the first pool in sorted order.
    TextOrTextSecret chosen = prompt.build().prompt( console, "1" );
    if ( chosen == null )
      throw new InstallerException( InstallCommandLineMessages.get( "ERR_NO_POOLS", configLocation ) );
    // The answer is a 1-based option number: with pools [default, test], answer "2" gives
    // pools.get(1), which is "test".
    return pools.get( Integer.parseInt( chosen.getText() ) - 1 );
  }

  private String promptFeature()
  {
    TextOrTextSecret chosen = Prompt.builder()
                                    .headingInstruction( InstallCommandLineMessages.from( "HDR_FEATURE" ) )
                                    .addOption( InstallCommandLineMessages.from( "OPT_FEATURE_ENABLE" ) )
                                    .addOption( InstallCommandLineMessages.from( "OPT_FEATURE_DISABLE" ) )
                                    .build()
                                    .prompt( console, "1" );
    // Option 1 or no answer enables the feature; any other answer gives "false".
    return chosen == null || "1".equals( chosen.getText() ) ? "true" : "false";
  }

  /**
   * The console and log are fixed at construction; the other settings stay null or false unless
   * set, so by default pools and the feature are not prompted for.
   */
  public static class Builder
  {
    private final CommandConsole console;
    private final Log log;
    private InstallType installType;
    private SecureConfiguration cmdOptions;
    private boolean showDBPools;
    private boolean showMultipleOptions;

    private Builder( CommandConsole console, Log log )
    {
      this.console = console;
      this.log = log;
    }

    public Builder installType( InstallType installType )
    {
      this.installType = installType;
      return this;
    }

    public Builder cmdOptions( SecureConfiguration cmdOptions )
    {
      this.cmdOptions = cmdOptions;
      return this;
    }

    public Builder showDBPools( boolean showDBPools )
    {
      this.showDBPools = showDBPools;
      return this;
    }

    public Builder showMultipleOptions( boolean showMultipleOptions )
    {
      this.showMultipleOptions = showMultipleOptions;
      return this;
    }

    public BAASInteractive build()
    {
      return new BAASInteractive( this );
    }
  }
}
