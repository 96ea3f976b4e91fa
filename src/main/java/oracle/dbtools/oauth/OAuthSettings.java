/*
 * Declares three configuration settings as annotated static fields. Each setting is named by its
 * @Named value and paired with a public string constant holding the same name for lookups.
 * Implicit grant is a boolean, off by default, built with global false and override true. The
 * refresh and access token lifetimes are undocumented TimeDuration settings, and only the access
 * token lifetime has a default.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class OAuthSettings
{
    /**
     * Default for security.oauth.tokenLifetime: one hour.
     */
    public static final TimeDuration DEFAULT_TOKEN_LIFETIME = new TimeDuration(1L, TimeUnit.HOURS);
    
    @Named("security.oauth.implicitGrantEnabled")
    private static final ConfigurationSetting _IMPLICIT_GRANT_ENABLED = ConfigurationSetting.setting(false,
            new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.11",
                    "Enable OAuth implicit grant at runtime", new Object[0])).modify().
            global(false)
            .override(true).build();
            
    public static final String IMPLICIT_GRANT_ENABLED = "security.oauth.implicitGrantEnabled";
    
    /**
     * No default value is set here, unlike the token lifetime below.
     */
    @Named("security.oauth.refreshLifetime")
    private static final ConfigurationSetting _REFRESH_TOKEN_LIFTIME = ConfigurationSetting.setting().
    	global(true).
    	type(TimeDuration.class).
    	status(ConfigurationStatus.UNDOCUMENTED).
    	build();
    
    public static final String REFRESH_TOKEN_LIFETIME = "security.oauth.refreshLifetime";

    @Named("security.oauth.tokenLifetime")
    private static final ConfigurationSetting _TOKEN_LIFETIME = ConfigurationSetting.
    	setting().
    	global(true).
        type(TimeDuration.class).
    	defaultValue(DEFAULT_TOKEN_LIFETIME).
    	status(ConfigurationStatus.UNDOCUMENTED).
    	build();

    public static final String TOKEN_LIFETIME = "security.oauth.tokenLifetime";
    
}
