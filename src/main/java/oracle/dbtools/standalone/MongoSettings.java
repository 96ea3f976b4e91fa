/*
 * Declares the global settings for the Mongo listener, each keyed by the "mongo." prefix plus a
 * suffix, with a type, an optional default and a translated description. Each setting is a private
 * static field tagged with @Named and its public key constant, and is built through the small
 * builder helpers below. ConfigurationSetting.settings is then given this class, and settings()
 * hands out the map it returns.
 */
package oracle.dbtools.standalone;

import jakarta.inject.Named;

import java.util.Map;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class MongoSettings {
  private static final String _PREFIX = "mongo.";
  public static final String MONGO_ACCESS_LOG = _PREFIX + "access.log";
  public static final String MONGO_ENABLED = _PREFIX + "enabled";
  public static final String MONGO_HOST = _PREFIX + "host";
  public static final String MONGO_IDLE_TIMEOUT = _PREFIX + "idle.timeout";
  public static final String MONGO_OP_TIMEOUT = _PREFIX + "op.timeout";
  public static final String MONGO_PORT = _PREFIX + "port";
  public static final String MONGO_TLS = _PREFIX + "tls";
  public static final String MONGO_PREVIEW = _PREFIX + "preview";
  public static final String MONGO_VERSION = _PREFIX + "version";
  public static final String MONGO_LEGACY_UUID_REPRESENTATION = _PREFIX + "legacyUuidRepresentation";

  /**
   * The private constructor and the abstract modifier keep the class from being instantiated from
   * outside; it is used only through its static members.
   */
  @SuppressWarnings("unused")
  private MongoSettings() {
  }

  private static final ConfigurationSetting.Builder setting() {
    return setting(String.class);
  }

  @SuppressWarnings("unused")
  private static final <T> ConfigurationSetting.Builder setting(Class<T> type) {
    return ConfigurationSetting.setting().type(type).global(true);
  }

  /**
   * The String type set by setting() is replaced by the default's runtime class, or stays String
   * when the default is null; setting(27017) autoboxes to Integer, giving type Integer.class with
   * default 27017.
   */
  private static final <T> ConfigurationSetting.Builder setting(T defaultValue) {
    return setting().type(defaultValue == null ? String.class : defaultValue.getClass()).defaultValue(defaultValue);
  }

  @SuppressWarnings("unused")
  private static final Translatable message(String messageId, Object... arguments) {
    return StandaloneMessages.from(messageId, arguments);
  }

  private static final <T> ConfigurationSetting setting(T defaultValue, String messageId, Object... arguments) {
    return setting(defaultValue).description(message(messageId, arguments)).build();
  }

  /**
   * Unlike the others, this setting has no default value, only the String type and a description.
   */
  @Named(MONGO_ACCESS_LOG)
  private static final ConfigurationSetting _MONGO_ACCESS_LOG = setting()
      .description(message("MONGO_ACCESS_LOG")).build();

  @Named(MONGO_ENABLED)
  private static final ConfigurationSetting _MONGO_ENABLED = setting(Boolean.FALSE,
      "MONGO_ENABLED");

  @Named(MONGO_HOST)
  private static final ConfigurationSetting _MONGO_HOST = setting("0.0.0.0", "MONGO_HOST");

  @Named(MONGO_IDLE_TIMEOUT)
  private static final ConfigurationSetting _MONGO_IDLE_TIMEOUT = setting(TimeDuration.parse("30m"),
      "MONGO_IDLE_TIMEOUT");

  @Named(MONGO_OP_TIMEOUT)
  private static final ConfigurationSetting _MONGO_OP_TIMEOUT = setting(TimeDuration.parse("10m"),
      "MONGO_OP_TIMEOUT");

  @Named(MONGO_PORT)
  private static final ConfigurationSetting _MONGO_PORT = setting(27017, "MONGO_PORT");

  @Named(MONGO_TLS)
  private static final ConfigurationSetting _MONGO_TLS = setting(Boolean.TRUE, "MONGO_TLS");

  /**
   * These last three add override(true) to the global builder; preview defaults to false, while
   * version and the UUID representation have no default.
   */
  @Named(MONGO_PREVIEW)
  private static final ConfigurationSetting _MONGO_PREVIEW = setting(Boolean.FALSE).override(true)
      .description(message("MONGO_PREVIEW")).build();

  @Named(MONGO_VERSION)
  private static final ConfigurationSetting _MONGO_VERSIONS = setting(String.class).override(true)
      .description(message("MONGO_VERSION")).build();

  @Named(MONGO_LEGACY_UUID_REPRESENTATION)
  private static final ConfigurationSetting _MONGO_LEGACY_UUID_REPRESENTATION = setting(
      String.class).override(true).description(message("MONGO_LEGACY_UUID_REPRESENTATION")).build();

  /**
   * Static fields are initialized in textual order, so this line must stay after every setting
   * field, or those fields would still be null when this call runs.
   */
  private static final Map<String, ConfigurationSetting> THE_SETTINGS = ConfigurationSetting
      .settings(MongoSettings.class);

  public static final Map<String, ConfigurationSetting> settings() {
    return THE_SETTINGS;
  }

}
