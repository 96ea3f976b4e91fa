/*
 * Declares four configuration settings, each bound by @Named to its public key string and built
 * with a default value and a translatable description from ApexSupportMessages. The administrator
 * and developer role settings default to the same comma-separated pair of role names. The user
 * roles default to an empty string. The import ZIP size setting defaults to 30, and its key names
 * the unit as megabytes.
 */
package oracle.dbtools.apex.support;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class ApexSupportSettings {



    public static final String APEX_ADMINISTRATOR_DEFAULT_ROLES = "apex.security.administrator.roles";
    public static final String APEX_DEVELOPER_DEFAULT_ROLES = "apex.security.developer.roles";
    public static final String APEX_USER_DEFAULT_ROLES = "apex.security.user.roles";
    public static final String APEX_IMPORT_ZIP_MAX_SIZE_MEGA_BYTE = "apex.import.zip.maxSizeMegaByte";



    @Named(APEX_ADMINISTRATOR_DEFAULT_ROLES)
    private static final ConfigurationSetting _APEX_ADMINISTRATOR_DEFAULT_ROLES = ConfigurationSetting.setting(String.join(", ", "SQL Developer", "OAuth Client Developer"), ApexSupportMessages.from(ApexSupportMessages.AdministratorRolesDescription));
    @Named(APEX_DEVELOPER_DEFAULT_ROLES)
    private static final ConfigurationSetting _APEX_DEVELOPER_DEFAULT_ROLES = ConfigurationSetting.setting(String.join(", ", "SQL Developer", "OAuth Client Developer"), ApexSupportMessages.from(ApexSupportMessages.DeveloperRolesDescription));

    @Named(APEX_USER_DEFAULT_ROLES)
    private static final ConfigurationSetting _APEX_USER_DEFAULT_ROLES = ConfigurationSetting.setting("", ApexSupportMessages.from(ApexSupportMessages.UserRolesDescription));

    // apex.import.zip.maxSizeMegaByte
    @Named(APEX_IMPORT_ZIP_MAX_SIZE_MEGA_BYTE)
    private static final ConfigurationSetting _APEX_IMPORT_ZIP_MAX_SIZE_MEGA_BYTE = ConfigurationSetting.setting(30, ApexSupportMessages.from(ApexSupportMessages.ApexImportZipMaxSizeDescription));

}
