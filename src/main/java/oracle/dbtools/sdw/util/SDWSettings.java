package oracle.dbtools.sdw.util;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings the SQL web workspace pages are enabled by: its own feature, and the REST enabled
 * SQL service and database API it works through. All are off unless configured.
 */
@Provides
public abstract class SDWSettings {

    /**
     * The class is abstract and its constructor private, so it is never instantiated; it only
     * holds setting names and their defaults.
     */
    private SDWSettings() {
    }

    /** The configuration name of the SQL web workspace feature */
    public static final String FEATURE_SDW = "feature.sdw";

    /** The configuration name of the REST enabled SQL service */
    public static final String REST_ENABLED_SQL_ACTIVE = "restEnabledSql.active";

    /** The configuration name of the database API */
    public static final String DATABASE_API_ENABLED = "database.api.enabled";

    @Named(FEATURE_SDW)
    private static final ConfigurationSetting _FEATURE_SDW = ConfigurationSetting.setting(Boolean.FALSE);

    @Named(REST_ENABLED_SQL_ACTIVE)
    private static final ConfigurationSetting _REST_ENABLED_SQL_ACTIVE = ConfigurationSetting.setting(Boolean.FALSE);

    @Named(DATABASE_API_ENABLED)
    private static final ConfigurationSetting _DATABASE_API_ENABLED = ConfigurationSetting.setting(Boolean.FALSE);
}
