/*
 * Declares the MCP feature's configuration settings as private static ConfigurationSetting fields,
 * each bound by @Named to a key in McpSettings. The class is abstract and its constructor is
 * private, so it is never instantiated. Its fields are reached only through the @Provides and
 * @Named annotations, and no code in this class reads them.
 */
package oracle.dbtools.ords.mcp;

import jakarta.inject.Named;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class McpFeatureSettings {

    private McpFeatureSettings() {
    }

    /**
     * Defaults to false and is marked global. McpSettings.featureEnabled reads this key from the
     * global settings with a "false" fallback, so MCP stays off until this is set.
     */
    @Named(McpSettings.MCP_FEATURE_SETTING)
    private static final ConfigurationSetting MCP_FEATURE_SETTING = ConfigurationSetting
            .setting(false, McpMessages.from("MCP_FEATURE_SETTING_DESCRIPTION"))
                .modify()
                .global(true)
                .build();

    /**
     * Also defaults to false, but unlike the main feature switch it is not marked global.
     */
    @Named(McpSettings.MCP_SCHEMA_REPORTS_FEATURE_SETTING)
    private static final ConfigurationSetting MCP_SCHEMA_REPORTS_FEATURE_SETTING = ConfigurationSetting
            .setting(false, McpMessages.from("MCP_SCHEMA_REPORTS_FEATURE_SETTING_DESCRIPTION"))
                .modify()
                .build();

    /**
     * This and the next four JWT profile settings have no default value. Each has a description
     * and is marked global.
     */
    @Named(McpSettings.MCP_JWT_PROFILE_ISSUER_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_ISSUER_SETTING = ConfigurationSetting
            .setting()
                .description(McpMessages.from("MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION"))
                .global(true)
                .build();

    @Named(McpSettings.MCP_JWT_PROFILE_AUDIENCE_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_AUDIENCE_SETTING = ConfigurationSetting
            .setting()
                .description(McpMessages.from("MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION"))
                .global(true)
                .build();

    @Named(McpSettings.MCP_JWT_PROFILE_JWK_URL_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_JWK_URL_SETTING = ConfigurationSetting
            .setting()
                .description(McpMessages.from("MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION"))
                .global(true)
                .build();

    @Named(McpSettings.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING = ConfigurationSetting
            .setting().description(McpMessages.from("MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION"))
                .global(true)
                .build();

    @Named(McpSettings.MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING = ConfigurationSetting
            .setting()
                .description(McpMessages.from("MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION"))
                .global(true)
                .build();

    /**
     * The scope and role settings have a description, but no default and no global flag.
     */
    @Named(McpSettings.MCP_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_SCOPE_SETTING = ConfigurationSetting.setting()
            .description(McpMessages.from("MCP_SCOPE_SETTING_DESCRIPTION"))
    .build();

    @Named(McpSettings.MCP_ROLE_SETTING)
    private static final ConfigurationSetting MCP_ROLE_SETTING = ConfigurationSetting.setting()
            .description(McpMessages.from("MCP_ROLE_SETTING_DESCRIPTION"))
    .build();

    /**
     * Typed by the McpDatabaseAuthentication enum, with PASSWORD as the default. No description is
     * attached.
     */
    @Named(McpSettings.MCP_DATABASE_AUTHENTICATION_SETTING)
    private static final ConfigurationSetting MCP_DATABASE_AUTHENTICATION_SETTING = ConfigurationSetting
            .setting(McpDatabaseAuthentication.class, McpDatabaseAuthentication.PASSWORD);

    /**
     * None of the four db.access settings has a description or a default.
     */
    @Named(McpSettings.MCP_DEEPSEC_TOKEN_ENDPOINT_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_TOKEN_ENDPOINT_SETTING = ConfigurationSetting
            .setting().build();

    @Named(McpSettings.MCP_DEEPSEC_CLIENT_ID_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_CLIENT_ID_SETTING = ConfigurationSetting
            .setting().build();

    /**
     * Of the db.access settings, only the client secret is marked secure and typed as TextSecret.
     */
    @Named(McpSettings.MCP_DEEPSEC_CLIENT_SECRET_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_CLIENT_SECRET_SETTING = ConfigurationSetting
            .setting().secure(true).type(TextSecret.class).build();

    @Named(McpSettings.MCP_DEEPSEC_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_SCOPE_SETTING = ConfigurationSetting
            .setting().build();

    @SuppressWarnings("unused")
    @Named(McpSettings.DATABASE_DESCRIPTION_KEY)
    private static final ConfigurationSetting MCP_DB_DESCRIPTION = ConfigurationSetting.setting()
            .description(McpMessages.from("MCP_DB_DESCRIPTION"))
    .build();
}
