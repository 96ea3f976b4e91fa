/*
 * Declares the database pool and statement settings as static fields, each named by a
 * DatabaseConstants key through @Named and built with setting(...). Defaults come from the public
 * constants, so other code can use the same numbers the declarations use. The class is abstract
 * with a private constructor, so it never has an instance and holds only these declarations.
 */
package oracle.dbtools.common.jdbc;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Declares the settings of the database pools and statements; the constants are the defaults of
 * the pool settings, which pools read from their configuration.
 */
@Provides
public abstract class JDBCSettings {
    /**
     * Defaults of the initial, minimum and maximum limit settings declared below: 0, 2 and 10.
     */
    public static final int DEFAULT_INITIAL_LIMIT = 0;
    public static final int DEFAULT_MIN_LIMIT = 2;
    public static final int DEFAULT_MAX_LIMIT = 10;
    public static final int DEFAULT_MAX_STATEMENTS_LIMIT = 10;
    /**
     * Plain integer defaults for the inactivity timeout (1800) and the connection wait timeout
     * (3). The reuse time below is text instead, parsed into a TimeDuration.
     */
    public static final int DEFAULT_INACTIVITY_TIMEOUT = 1800;
    public static final int DEFAULT_CONNECTION_WAIT_TIMEOUT = 3;
    public static final int DEFAULT_MAX_CONNECTION_REUSE_COUNT = 1000;
    /**
     * Parsed by TimeDuration.parse when the class loads, to become the typed default of the reuse
     * time setting.
     */
    public static final String DEFAULT_MAX_CONNECTION_REUSE_TIME = "60s";
    /**
     * Zero is the default of the idle-connection trust setting.
     */
    public static final int DEFAULT_SECONDS_TO_TRUST_IDLE_CONNECTION = 0;

    /**
     * Together with abstract, this keeps the class from ever being created.
     */
    private JDBCSettings() {
    }

    /**
     * The statement timeout is typed as TimeDuration, and its default counts the DatabaseConstants
     * default in seconds.
     */
    @Named(DatabaseConstants.JDBC_STATEMENT_TIMEOUT)
    private static final ConfigurationSetting _STATEMENT_TIMEOUT = setting(TimeDuration.class,
            new TimeDuration(DatabaseConstants.JDBC_STATEMENT_TIMEOUT_DEFAULT, TimeUnit.SECONDS), null);

    @Named(DatabaseConstants.JDBC_INITIALLIMIT)
    private static final ConfigurationSetting _INITIAL_LIMIT = setting(DEFAULT_INITIAL_LIMIT);

    @Named(DatabaseConstants.JDBC_MINLIMIT)
    private static final ConfigurationSetting _MIN_LIMIT = setting(DEFAULT_MIN_LIMIT);

    @Named(DatabaseConstants.JDBC_MAXLIMIT)
    private static final ConfigurationSetting _MAX_LIMIT = setting(DEFAULT_MAX_LIMIT);

    @Named(DatabaseConstants.JDBC_MAXSTATEMENTSLIMIT)
    private static final ConfigurationSetting _MAX_STATEMENTS_LIMIT = setting(DEFAULT_MAX_STATEMENTS_LIMIT);

    @Named(DatabaseConstants.JDBC_INACTIVITYTIMEOUT)
    private static final ConfigurationSetting _INACTIVITY_TIMEOUT = setting(DEFAULT_INACTIVITY_TIMEOUT);

    @Named(DatabaseConstants.JDBC_CONNECTIONWAITTIMEOUT)
    private static final ConfigurationSetting _CONNECTION_WAIT_TIMEOUT = setting(DEFAULT_CONNECTION_WAIT_TIMEOUT);

    @Named(DatabaseConstants.JDBC_MAXCONNECTIONREUSECOUNT)
    private static final ConfigurationSetting _MAX_CONNECTION_REUSE_COUNT = setting(DEFAULT_MAX_CONNECTION_REUSE_COUNT);

    /**
     * Typed as TimeDuration like the statement timeout, with the parsed "60s" as its default.
     */
    @Named(DatabaseConstants.JDBC_MAXCONNECTIONREUSETIME)
    private static final ConfigurationSetting _MAX_CONNECTION_REUSE_TIME = setting(TimeDuration.class,
            TimeDuration.parse(DEFAULT_MAX_CONNECTION_REUSE_TIME), null);

    @Named(DatabaseConstants.JDBC_SECONDSTOTRUSTIDLECONNECTION)
    private static final ConfigurationSetting _SECONDS_TO_TRUST_IDLE_CONNECTION = setting(DEFAULT_SECONDS_TO_TRUST_IDLE_CONNECTION);

    /**
     * A boolean setting that is false unless configured.
     */
    @Named(DatabaseConstants.JDBC_AUTHENTICATION_ENABLED)
    private static final ConfigurationSetting _AUTHENTICATION_ENABLED = setting(false);

    /**
     * Whether the older configuration layout reads the wallet of the configuration folder
     */
    @Named("conf.use.wallet")
    private static final ConfigurationSetting _CONF_USE_WALLET = setting(true).modify().global(true)
            .status(ConfigurationStatus.UNDOCUMENTED).build();

    /**
     * Whether the older configuration layout also reads resource templates from the configuration folder
     */
    @Named("resource.templates.enabled")
    private static final ConfigurationSetting _RESOURCE_TEMPLATES_ENABLED = setting(false).modify().global(true)
            .status(ConfigurationStatus.UNDOCUMENTED).build();
}
