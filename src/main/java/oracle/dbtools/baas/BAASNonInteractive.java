/*
 * Gathers the settings a BAAS install needs when run from command-line options rather than
 * step-by-step prompts. A caller builds an instance with builder(...).cmdOptions(...).build() and
 * then calls installParameters(). That method requires an existing config folder and database
 * pool, then derives connection details, user secrets, the encryption key, schema parameters and
 * an optional log folder. These pieces are merged with the raw options into one
 * SecureConfiguration. The connection details and user secrets are also fed into the schema step.
 */
package oracle.dbtools.baas;

import java.io.IOException;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.cli.UsersSecret;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASNonInteractive extends BaseCLI
{
  private final CommandConsole console;
  private final Log log;
  private final SecureConfiguration cmdOptions;

  private BAASNonInteractive( CommandConsole console, Log log, SecureConfiguration cmdOptions )
  {
    this.console = console;
    this.log = log;
    this.cmdOptions = cmdOptions;
  }

  /**
   * Fails fast with InstallerException when the config option is empty or the pool has no
   * configuration, before any secret or schema work starts.
   */
  public SecureConfiguration installParameters() throws Exception
  {
    String configLocation = cmdOptions.get( "config" );
    String dbPool = databasePool( cmdOptions );

    if ( NullOrEmpty.nullOrEmpty( configLocation ) )
      throw new InstallerException( "An existing ORDS configuration folder is required" );

    SecureConfiguration poolConfiguration = getConfiguration( log, configLocation, dbPool );
    if ( poolConfiguration == null )
      throw new InstallerException( "ORDS database pool '" + dbPool + "' does not exist" );

    SecureConfiguration connectionInformation = connectionInformation( poolConfiguration );
    SecureConfiguration userSecrets = userSecrets();
    SecureConfiguration encryptionKey = encryptionKey( poolConfiguration );
    SecureConfiguration schemaParameters = schemaParameters( connectionInformation, userSecrets );
    SecureConfiguration logFolder = logFolder();

    // Adds the raw options first, then the fixed keys db-pool and feature.fusabase (copied from
    // the feature-fusabase option), then each derived section in turn.
    return ConfigurationMap.builder()
                           .add( cmdOptions )
                           .add( "db-pool", dbPool )
                           .add( "feature.fusabase", cmdOptions.get( "feature-fusabase" ) )
                           .add( connectionInformation )
                           .add( userSecrets )
                           .add( encryptionKey )
                           .add( schemaParameters )
                           .add( logFolder )
                           .build();
  }

  static String databasePool( SecureConfiguration commandOptions )
  {
    String dbPool = commandOptions.get( "db-pool" );
    // A missing or empty db-pool falls back to the pool named default, while a value such as sales
    // stays sales.
    return NullOrEmpty.nullOrEmpty( dbPool ) ? "default" : dbPool;
  }

  static SecureConfiguration connectionInformation( SecureConfiguration poolConfiguration ) throws Exception
  {
    // Starts from the pool's connection details and adds db.url and conn.factory.type, both
    // computed from the pool configuration together with those details; the factory type is stored
    // as its moniker string.
    SecureConfiguration connectionInformation = InteractiveConnectionDetails.getConnectionInfo( poolConfiguration );
    return ConfigurationMap.builder()
                           .add( connectionInformation )
                           .add( "db.url", UserConnect.getDBUrl( poolConfiguration, connectionInformation ) )
                           .add( "conn.factory.type", UserConnect
                               .getConnectionFactoryType( poolConfiguration, connectionInformation ).moniker() )
                           .build();
  }

  SecureConfiguration userSecrets() throws Exception
  {
    return UsersSecret.builder( console, log )
                    .commandOptions( cmdOptions )
                    .installerType( InstallType.INSTALL_BAAS )
                    .build()
                    .getUsersSecret();
  }

  SecureConfiguration encryptionKey( SecureConfiguration poolConfiguration ) throws IOException
  {
    TextSecret encryptionKey;
    // With secret-enc-key-stdin present, the key must come from standard input; otherwise a key
    // already stored for the pool is reused, and a new one is generated only when none is stored,
    // so repeated installs on the same pool keep the stored key.
    if ( cmdOptions.containsKey( "secret-enc-key-stdin" ) )
    {
      try
      {
        encryptionKey = promptBAASEncryptionKey( console ).getSecret( "fusabase.secret.encKey" );
      }
      catch ( NullPointerException e )
      {
        throw new IOException( "Missing Fusabase encryption key from standard input", e );
      }
      if ( SecretsUtil.isNullOrEmpty( encryptionKey ) )
        throw new IOException( "Missing Fusabase encryption key from standard input" );
    }
    else
    {
      TextSecret existingKey = poolConfiguration.getSecret( "fusabase.secret.encKey" );
      encryptionKey = SecretsUtil.isNullOrEmpty( existingKey ) ? SecretsUtil.generateBAASEncryptionKey() : existingKey;
    }
    return ConfigurationMap.builder().add( "fusabase.secret.encKey", encryptionKey ).build();
  }

  private SecureConfiguration schemaParameters( SecureConfiguration connectionInformation,
                                                SecureConfiguration userSecrets )
    throws InstallerException
  {
    // The schema step sees the options, connection details and user secrets combined into one
    // configuration, so BAASSchemaInfo can draw on any of them.
    SecureConfiguration parameters = ConfigurationMap.builder()
                                                     .add( cmdOptions )
                                                     .add( connectionInformation )
                                                     .add( userSecrets )
                                                     .build();

    return BAASSchemaInfo.builder( console, log )
                         .installType( InstallType.INSTALL_BAAS )
                         .build()
                         .schemaParameters( parameters );
  }

  private SecureConfiguration logFolder() throws IOException
  {
    String logFolder = cmdOptions.get( "log-folder" );
    // Without a log-folder option, this section adds nothing to the result.
    if ( NullOrEmpty.nullOrEmpty( logFolder ) )
      return ConfigurationMap.empty();

    return ConfigurationMap.builder()
                           .add( getFolder( log, logFolder, "log.folder", true ) )
                           .build();
  }

  public static Builder builder( CommandConsole console, Log log )
  {
    return new Builder( console, log );
  }

  /**
   * Takes the console and log up front and the options optionally; build() substitutes an empty
   * configuration when no options were set, and installParameters then fails on the missing config
   * folder.
   */
  public static class Builder
  {
    private final CommandConsole console;
    private final Log log;
    private SecureConfiguration cmdOptions;

    private Builder( CommandConsole console, Log log )
    {
      this.console = console;
      this.log = log;
    }

    public Builder cmdOptions( SecureConfiguration commandOptions )
    {
      this.cmdOptions = commandOptions;
      return this;
    }

    public BAASNonInteractive build()
    {
      return new BAASNonInteractive( console, log, cmdOptions == null ? ConfigurationMap.empty() : cmdOptions );
    }

  }

}
