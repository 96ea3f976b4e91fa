package oracle.dbtools.baas;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The schema the Fusabase install works in: its name from the install parameters, which must be a
 * plain database identifier.
 */
public final class BAASSchemaInfo
{
  private final Log log;
  private final InstallType installType;

  private BAASSchemaInfo( Log log, InstallType installType )
  {
    this.log = log;
    this.installType = installType;
  }

  public static Builder builder( CommandConsole console, Log log )
  {
    // The console is accepted but not kept; only the log is passed on.
    return new Builder( log );
  }

  /**
   * @return the setting schema.name
   * @throws InstallerException when it is missing or not an identifier
   */
  public SecureConfiguration schemaParameters( SecureConfiguration parameters ) throws InstallerException
  {
    String schema = parameters.get( "schema.name" );
    // The name is 1 to 128 characters: a letter first, then letters, digits, _, $ or #. Example:
    // APP_1 and A$B pass, while 1APP, MY-SCHEMA and an empty name fail. A null name is reported
    // with null in the message.
    if ( schema == null || !schema.matches( "[A-Za-z][A-Za-z0-9_$#]{0,127}" ) )
      throw new InstallerException( InstallCommandLineMessages.get( "ERR_SCHEMA_NAME", schema ) );
    log.fine( installType + ": schema " + schema );
    return ConfigurationMap.builder().add( "schema.name", schema ).build();
  }

  public static class Builder
  {
    private final Log log;
    private InstallType installType;

    private Builder( Log log )
    {
      this.log = log;
    }

    public Builder installType( InstallType installType )
    {
      this.installType = installType;
      return this;
    }

    public BAASSchemaInfo build()
    {
      // installType is not checked, so an unset one is logged as null.
      return new BAASSchemaInfo( log, installType );
    }
  }
}
