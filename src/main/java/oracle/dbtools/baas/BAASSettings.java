/*
 * Declares the plugin's configuration settings, each a public key constant paired with a private
 * @Named ConfigurationSetting that @Provides publishes to the plugin framework. The settings cover
 * an encryption key held as a secret, the feature flag that enables the service servlet, HTTP
 * connect and request timeouts, and object transfer timeouts with a per-minute byte figure and an
 * upper bound. All of them except the encryption key declare a public default constant next to the
 * key. Descriptions, where present, are resolved through BAASMessages so they can be translated.
 */
package oracle.dbtools.baas;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Defines all settings used by the BAAS plugin.
 */
@Provides
public abstract class BAASSettings {

    /**
     * Wraps BAASMessages.from so the setting descriptions read as message ids with optional
     * arguments.
     */
    private static final Translatable message(String messageId, Object... arguments) {
        return BAASMessages.from(messageId, arguments);
    }

    // key for encrypted settings
    public static final String BAAS_ENC_KEY = "fusabase.secret.encKey";
    /**
     * Marked secure and typed as TextSecret, with no default value, unlike the other settings.
     */
    @Named(BAAS_ENC_KEY)
    private static final ConfigurationSetting _BAAS_ENC_KEY = ConfigurationSetting.setting().description(message("BAAS_ENCRYPTION_KEY_DESCRIPTION")).secure(true).type(TextSecret.class).build();
    
    public static final String BAAS_FEATURE = "feature.fusabase";
    public static final boolean BAAS__FEATURE_DEFAULT = false;
    @Named(BAAS_FEATURE)
    private static final ConfigurationSetting _BAAS_FEATURE = ConfigurationSetting.setting(BAAS__FEATURE_DEFAULT, message("BAAS_CONFIGURATION_LEVEL_DESCRIPTION"))
            .modify().build();

    public static final String HTTP_CONNECT_TIMEOUT = "fusabase.http.connectTimeout";
    public static final TimeDuration HTTP_CONNECT_TIMEOUT_DEFAULT = new TimeDuration(10L, TimeUnit.SECONDS);
    /**
     * Defaults to 10 seconds.
     */
    @Named(HTTP_CONNECT_TIMEOUT)
    private static final ConfigurationSetting _HTTP_CONNECT_TIMEOUT = ConfigurationSetting.setting(HTTP_CONNECT_TIMEOUT_DEFAULT)
            .modify().build();

    public static final String HTTP_REQUEST_TIMEOUT = "fusabase.http.requestTimeout";
    public static final TimeDuration HTTP_REQUEST_TIMEOUT_DEFAULT = new TimeDuration(45L, TimeUnit.SECONDS);
    /**
     * Defaults to 45 seconds, longer than the connect timeout.
     */
    @Named(HTTP_REQUEST_TIMEOUT)
    private static final ConfigurationSetting _HTTP_REQUEST_TIMEOUT = ConfigurationSetting.setting(HTTP_REQUEST_TIMEOUT_DEFAULT)
            .modify().build();

    public static final String OCI_OBJECT_TRANSFER_TIMEOUT = "fusabase.oci.objectTransferTimeout";
    public static final TimeDuration OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT = new TimeDuration(5, TimeUnit.MINUTES);
    /**
     * Defaults to 5 minutes.
     */
    @Named(OCI_OBJECT_TRANSFER_TIMEOUT)
    private static final ConfigurationSetting _OCI_OBJECT_TRANSFER_TIMEOUT = ConfigurationSetting.setting(OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT)
            .modify().build();

    public static final String OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE = "fusabase.oci.objectTransferTimeoutBytesPerMinute";
    /**
     * 10485760 is 10 × 1024 × 1024 bytes.
     */
    public static final long OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT = 10485760L; // 10 mb
    @Named(OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE)
    private static final ConfigurationSetting _OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE = ConfigurationSetting.setting(OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT)
            .modify().build();

    public static final String OCI_MAX_OBJECT_TRANSFER_TIMEOUT = "fusabase.oci.maxObjectTransferTimeout";
    public static final TimeDuration OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT = new TimeDuration(30, TimeUnit.MINUTES);
    /**
     * Defaults to 30 minutes, six times the 5-minute transfer timeout default.
     */
    @Named(OCI_MAX_OBJECT_TRANSFER_TIMEOUT)
    private static final ConfigurationSetting _OCI_MAX_OBJECT_TRANSFER_TIMEOUT = ConfigurationSetting.setting(OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT)
            .modify().build();
}
