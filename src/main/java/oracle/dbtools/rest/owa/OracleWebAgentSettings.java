package oracle.dbtools.rest.owa;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the PL/SQL web agent.
 */
@Provides
public abstract class OracleWebAgentSettings {
    /**
     * Whether the PL/SQL the agent runs is logged (read by {@link OracleWebAgent}).
     */
    @Named("owa.trace.sql")
    private static final ConfigurationSetting _TRACE_SQL = ConfigurationSetting.setting().
        global(true).
        type(Boolean.class).
        defaultValue(false).
        build();
}
