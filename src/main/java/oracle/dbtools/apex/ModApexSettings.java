package oracle.dbtools.apex;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the PL/SQL gateway. The procedure hooks and security checks are read per request
 * from the pool's configuration ({@link ModApexContext}); the validation cache settings are injected
 * into {@link oracle.dbtools.apex.security.ValidatedProceduresCache}.
 */
@Provides
public abstract class ModApexSettings {

  /** The configuration name for 'procedure.preProcess'. */
  public static final String PROCEDURE_PREPROCESS = "procedure.preProcess";

  /** Comma separated procedures called before the procedure a request names. */
  @Named(PROCEDURE_PREPROCESS)
  private static final ConfigurationSetting _PROCEDURE_PREPROCESS = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.PROCEDURE_PREPROCESS_DESCRIPTION)).build();

  /** The configuration name for 'procedure.postProcess'. */
  public static final String PROCEDURE_POSTPROCESS = "procedure.postProcess";

  /** Comma separated procedures called after the procedure a request names. */
  @Named(PROCEDURE_POSTPROCESS)
  private static final ConfigurationSetting _PROCEDURE_POSTPROCESS = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.PROCEDURE_POSTPROCESS_DESCRIPTION)).build();

  /** The configuration name for 'security.requestAuthenticationFunction'. */
  public static final String SECURITY_REQUEST_AUTHENTICATION_FUNCTION = "security.requestAuthenticationFunction";

  /** A PL/SQL function, without arguments, that tells whether the request may go on. */
  @Named(SECURITY_REQUEST_AUTHENTICATION_FUNCTION)
  private static final ConfigurationSetting _SECURITY_REQUEST_AUTHENTICATION_FUNCTION = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.SECURITY_REQUESTAUTHENTICATIONFUNCTION_DESCRIPTION)).build();

  /** The configuration name for 'security.requestValidationFunction'. */
  public static final String SECURITY_REQUEST_VALIDATION_FUNCTION = "security.requestValidationFunction";

  /** A PL/SQL function, given the procedure name, that tells whether the procedure may be called. */
  @Named(SECURITY_REQUEST_VALIDATION_FUNCTION)
  private static final ConfigurationSetting _SECURITY_REQUEST_VALIDATION_FUNCTION = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.VALIDATION_FUNCTION_DESCRIPTION)).build();

  /** The configuration name for 'security.inclusionList'. */
  public static final String SECURITY_INCLUSION_LIST = "security.inclusionList";

  /** Comma separated procedure name patterns ({@code *} any text): when set, only these may be called. */
  @Named(SECURITY_INCLUSION_LIST)
  private static final ConfigurationSetting _SECURITY_INCLUSION_LIST = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.SECURITY_INCLUSIONLIST_DESCRIPTION)).build();

  /** The configuration name for 'security.exclusionList'. */
  public static final String SECURITY_EXCLUSION_LIST = "security.exclusionList";

  /** Comma separated procedure name patterns ({@code *} any text) that may not be called. */
  @Named(SECURITY_EXCLUSION_LIST)
  private static final ConfigurationSetting _SECURITY_EXCLUSION_LIST = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.SECURITY_EXCLUSIONLIST_DESCRIPTION)).build();

  /** The configuration name for 'security.disableDefaultExclusionList'. */
  public static final String SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST = "security.disableDefaultExclusionList";

  /** Whether the database's own packages may be called through the gateway. */
  @Named(SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST)
  private static final ConfigurationSetting _SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST = ConfigurationSetting.setting(
      Boolean.FALSE, ApexMessages.from(ApexMessages.SECURITY_DISABLEDEFAULTEXCLUSIONLIST_DESCRIPTION));

  /** The configuration name for 'security.maxEntries'. */
  public static final String SECURITY_MAX_ENTRIES = "security.maxEntries";

  /** The most procedure validations cached, 0 for none. */
  @Named(SECURITY_MAX_ENTRIES)
  private static final ConfigurationSetting _SECURITY_MAX_ENTRIES = ConfigurationSetting.setting(
      Integer.valueOf(2000), ApexMessages.from(ApexMessages.SECURITY_MAXENTRIES_DESCRIPTION));

  /** The configuration name for 'security.validationCacheExpiration'. */
  public static final String SECURITY_VALIDATION_CACHE_EXPIRATION = "security.validationCacheExpiration";

  /** How long a cached procedure validation is kept after it is made. */
  @Named(SECURITY_VALIDATION_CACHE_EXPIRATION)
  private static final ConfigurationSetting _SECURITY_VALIDATION_CACHE_EXPIRATION = ConfigurationSetting.setting(
      TimeDuration.class, new TimeDuration(1L, TimeUnit.HOURS));

  /** The configuration name for 'security.validationCacheExpireAfterAccess'. */
  public static final String SECURITY_VALIDATION_CACHE_EXPIRE_AFTER_ACCESS = "security.validationCacheExpireAfterAccess";

  /** How long a cached procedure validation is kept after it is last used. */
  @Named(SECURITY_VALIDATION_CACHE_EXPIRE_AFTER_ACCESS)
  private static final ConfigurationSetting _SECURITY_VALIDATION_CACHE_EXPIRE_AFTER_ACCESS = ConfigurationSetting.setting(
      TimeDuration.class, TimeDuration.disabled());

  /** The configuration name for 'icap.server'. */
  public static final String ICAP_SERVER = "icap.server";

  /** The host of the ICAP virus scanner that uploaded files are sent to; none when not set. */
  @Named(ICAP_SERVER)
  private static final ConfigurationSetting _ICAP_SERVER = ConfigurationSetting.setting()
      .type(String.class).description(ApexMessages.from(ApexMessages.ICAP_SERVER_DESCRIPTION)).build();

  /** The configuration name for 'icap.port'. */
  public static final String ICAP_PORT = "icap.port";

  /** The default value for 'icap.port'. */
  public static final int ICAP_PORT_DEFAULT = 1344;

  /** The port of the ICAP virus scanner. */
  @Named(ICAP_PORT)
  private static final ConfigurationSetting _ICAP_PORT = ConfigurationSetting.setting(
      Integer.valueOf(ICAP_PORT_DEFAULT), ApexMessages.from(ApexMessages.ICAP_PORT_DESCRIPTION));

  /** The configuration name for 'icap.secure.port'. */
  public static final String ICAP_SECURE_PORT = "icap.secure.port";

  /** The TLS port of the ICAP virus scanner; when set it is used instead of 'icap.port'. */
  @Named(ICAP_SECURE_PORT)
  private static final ConfigurationSetting _ICAP_SECURE_PORT = ConfigurationSetting.setting()
      .type(Integer.class).description(ApexMessages.from(ApexMessages.ICAP_SECURE_PORT_DESCRIPTION)).build();
}
