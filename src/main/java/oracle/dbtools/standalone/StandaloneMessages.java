package oracle.dbtools.standalone;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Contains the statically-defined API to messages in resource bundle
 * {@code oracle/dbtools/standalone/StandaloneMessages.properties}.
 */
public class StandaloneMessages {

  // Public constants, one per message
  public static final String ERR_PATH_NOT_DIR = "ERR_PATH_NOT_DIR";
  /**
   * Each constant's value equals its name and must match a key in StandaloneMessages.properties; a
   * key absent from the bundle comes back wrapped as "!KEY!" rather than throwing.
   */
  public static final String ERR_READING_CERTIFICATE = "ERR_READING_CERTIFICATE";
  public static final String ERR_APEX_IMAGES_FLDR_NOT_VALID = "ERR_APEX_IMAGES_FLDR_NOT_VALID";
  public static final String APEX_IMAGES = "APEX_IMAGES";
  public static final String MONGO_ACCESS_LOG = "MONGO_ACCESS_LOG";
  public static final String MONGO_TLS_WARNING = "MONGO_TLS_WARNING";
  public static final String STANDALONE = "STANDALONE";
  public static final String MONGO_TLS = "MONGO_TLS";
  public static final String IMAGES_CONTEXT_PATH = "IMAGES_CONTEXT_PATH";
  public static final String OPTION_EXIT = "OPTION_EXIT";
  public static final String ACCESS_LOG = "ACCESS_LOG";
  public static final String PROMPT_DOC_ROOT = "PROMPT_DOC_ROOT";
  public static final String ERR_CREATING_INMEM_JKS = "ERR_CREATING_INMEM_JKS";
  public static final String SSL_CERT = "SSL_CERT";
  public static final String PASSWORDCONFIRM = "PASSWORDCONFIRM";
  public static final String CONFIG_OCID_OPTION = "CONFIG_OCID_OPTION";
  public static final String SSL_CERT_KEY = "SSL_CERT_KEY";
  public static final String ENTERPASSWORD = "ENTERPASSWORD";
  public static final String PROMPT_SSL_CERT = "PROMPT_SSL_CERT";
  public static final String PROMPT_PROTOCOL = "PROMPT_PROTOCOL";
  public static final String ROLES = "ROLES";
  public static final String SECURE_PORT = "SECURE_PORT";
  public static final String PROMPT_SSL_CERT_TYPE = "PROMPT_SSL_CERT_TYPE";
  public static final String HTTPS_HOSTNAME = "HTTPS_HOSTNAME";
  public static final String OPTION_MY_SSL_CERT = "OPTION_MY_SSL_CERT";
  public static final String DOC_ROOT = "DOC_ROOT";
  public static final String MONGO_IDLE_TIMEOUT = "MONGO_IDLE_TIMEOUT";
  public static final String CONFIG_FOLDER = "CONFIG_FOLDER";
  public static final String ERR_HOST_UNKNOWN = "ERR_HOST_UNKNOWN";
  public static final String PROMPT_APEX_IMAGES_TRANSMIT = "PROMPT_APEX_IMAGES_TRANSMIT";
  public static final String OPTION_HTTPS = "OPTION_HTTPS";
  public static final String BIND_HOSTS = "BIND_HOSTS";
  public static final String ERR_GENERATING_SELF_SIGNED_CERTIFICATE = "ERR_GENERATING_SELF_SIGNED_CERTIFICATE";
  public static final String HTTP_PORT = "HTTP_PORT";
  public static final String ERR_CERT_NOT_EXIST = "ERR_CERT_NOT_EXIST";
  public static final String ERR_CERT_OR_KEY_NOT_PROVIDED = "ERR_CERT_OR_KEY_NOT_PROVIDED";
  public static final String ERR_READING_PRIVATE_KEY = "ERR_READING_PRIVATE_KEY";
  public static final String ERR_BAD_JETTY_CONFIG = "ERR_BAD_JETTY_CONFIG";
  public static final String MONGO_ENABLED = "MONGO_ENABLED";
  public static final String OPTION_APEX_IMAGES = "OPTION_APEX_IMAGES";
  public static final String MONGO_OP_TIMEOUT = "MONGO_OP_TIMEOUT";
  public static final String PROMPT_SSL_CERT_KEY = "PROMPT_SSL_CERT_KEY";
  public static final String ERR_INVALID_KEY = "ERR_INVALID_KEY";
  public static final String PROMPT_HTTPS_PORT = "PROMPT_HTTPS_PORT";
  public static final String PROMPT_STANDALONE_CONFIG_ONLY = "PROMPT_STANDALONE_CONFIG_ONLY";
  public static final String OPTION_START_STANDALONE = "OPTION_START_STANDALONE";
  public static final String ERR_HOST_PORT_IN_USE = "ERR_HOST_PORT_IN_USE";
  public static final String APEX_IMAGES_FOLDER = "APEX_IMAGES_FOLDER";
  public static final String OPTION_MONGO = "OPTION_MONGO";
  public static final String STANDALONE_TITLE = "STANDALONE_TITLE";
  public static final String MONGO_LEGACY_UUID_REPRESENTATION = "MONGO_LEGACY_UUID_REPRESENTATION";
  public static final String HTTPS_PORT = "HTTPS_PORT";
  public static final String SSL_CERT_PATH = "SSL_CERT_PATH";
  public static final String ENTERUSERNAME = "ENTERUSERNAME";
  public static final String ERR_MULTI_PORTS = "ERR_MULTI_PORTS";
  public static final String ERR_PORT_NUMBER = "ERR_PORT_NUMBER";
  public static final String ERR_COULD_NOT_START = "ERR_COULD_NOT_START";
  public static final String SSL_HOSTNAME = "SSL_HOSTNAME";
  public static final String OPTION_CDN = "OPTION_CDN";
  public static final String OPTION_HTTP = "OPTION_HTTP";
  public static final String ERR_PATH_INVALID_NOT_EXIST = "ERR_PATH_INVALID_NOT_EXIST";
  public static final String PROMPT_HTTP_PORT = "PROMPT_HTTP_PORT";
  public static final String CONTEXT_PATH = "CONTEXT_PATH";
  public static final String MODIFYUSER = "MODIFYUSER";
  public static final String PROMPT_APEX_IMAGES = "PROMPT_APEX_IMAGES";
  public static final String PARAMETERFILE = "PARAMETERFILE";
  public static final String ERR_PORT_IN_USE = "ERR_PORT_IN_USE";
  public static final String PASSWORDMAKEUP = "PASSWORDMAKEUP";
  public static final String PASSWORDDONOTMATCH = "PASSWORDDONOTMATCH";
  public static final String PROMPT_STANDALONE_MODE = "PROMPT_STANDALONE_MODE";
  public static final String OPTION_SKIP = "OPTION_SKIP";
  public static final String PROMPT_SSL_HOST = "PROMPT_SSL_HOST";
  public static final String ERR_CERT_KEY_NOT_EXIST = "ERR_CERT_KEY_NOT_EXIST";
  public static final String CREATEDUSER = "CREATEDUSER";
  public static final String ACCESS_LOG_RETAIN_DAYS = "ACCESS_LOG_RETAIN_DAYS";
  public static final String STOP_TIMEOUT = "STOP_TIMEOUT";
  public static final String ERR_APEX_FLDR_NOT_EXIST = "ERR_APEX_FLDR_NOT_EXIST";
  public static final String SSL_CERT_KEY_PATH = "SSL_CERT_KEY_PATH";
  public static final String ENABLE_SAN = "ENABLE_SAN";
  public static final String PROMPT_SCHEME_TYPE = "PROMPT_SCHEME_TYPE";
  public static final String MONGO_PORT = "MONGO_PORT";
  public static final String INFO_CONFIG_NOT_EXIST = "INFO_CONFIG_NOT_EXIST";
  public static final String OPTION_SELF_SIGNED_CERT = "OPTION_SELF_SIGNED_CERT";
  public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
  public static final String NEEDCONSOLE = "NEEDCONSOLE";
  public static final String ERR_FILE_NOT_READABLE = "ERR_FILE_NOT_READABLE";
  public static final String MONGO_ACCESS_LOG_LOCATION = "MONGO_ACCESS_LOG_LOCATION";
  public static final String MONGO_HOST = "MONGO_HOST";
  public static final String ERR_REQUIRED_VALUE = "ERR_REQUIRED_VALUE";
  public static final String PROMPT_CERTIFICATE_TYPE = "PROMPT_CERTIFICATE_TYPE";
  public static final String ERR_ACCESS_LOG_FOLDER_INVALID = "ERR_ACCESS_LOG_FOLDER_INVALID";
  public static final String PROMPT_MONGO_PORT = "PROMPT_MONGO_PORT";
  public static final String USER = "USER";
  public static final String OPTION_CONFIGURE_STANDALONE = "OPTION_CONFIGURE_STANDALONE";
  public static final String ERR_ENCRYPTED_KEY = "ERR_ENCRYPTED_KEY";
  public static final String PARAMETERFILE_2 = "PARAMETERFILE_2";
  public static final String IP_ADDRESSES = "IP_ADDRESSES";
  public static final String MONGO_PREVIEW = "MONGO_PREVIEW";
  public static final String ERR_ACCESS_LOG_FOLDER_NOT_WRITABLE = "ERR_ACCESS_LOG_FOLDER_NOT_WRITABLE";
  public static final String MONGO_VERSION = "MONGO_VERSION";


  // Construction and bundle access routines
  private static final String BUNDLE_NAME = "oracle.dbtools.standalone.StandaloneMessages";
  /**
   * Created before m_bundle in the class's static order, but m_bundle is an instance field so it
   * is loaded during this constructor call, once, for the default locale at class load.
   */
  private static final StandaloneMessages INSTANCE = new StandaloneMessages();

  // The instance of our resource bundle
  private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), StandaloneMessages.class.getClassLoader());

  /** Suppress constructor */
  private StandaloneMessages() {
  }

  /**
   * Wrap a Translatable given a message ID
   *
   * @param messageId the id to use to retrieve a Translatable
   * @return a Translatable wrapper around the string
   */
  public static TranslatableMessage from(String messageId) {
    // An empty array gives a message with no substitution arguments.
    return from(messageId, new Object[0]);
  }
  
  /**
   * Wrap a Translatable given a message ID and optional arguments
   *
   * @param messageId the id to use to retrieve a Translatable
   * @param arguments optional arguments
   * @return a Translatable wrapper around the string
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
	  // Only records the class, id and arguments; the bundle lookup and formatting happen later,
	  // so an unknown id is not detected here.
	  return new TranslatableMessage(StandaloneMessages.class, messageId, "", arguments);
  }

  /**
   * Handler to retrieve a message
   * <p>
   * N.B. Most callers will use the static methods
   *
   * @see #getString(String)
   * @see #format(String, Object...)
   * @see #getBundle(Locale)
   */
  protected String getStringImpl(final String key) {
    // A missing key returns the id between '!' marks, so callers always get a non-null string.
    try {
      return m_bundle.getString(key);
    }
    catch (MissingResourceException e) {
      // The surrounding marks indicate that the message is not defined in the bundle.
        return "!" + key + "!";
    }
  }

  /**
    * Handler to retrieve a message and format it
   * <p>
   * N.B. Most callers will use the static methods
   *
   * @see #format(String, Object...)
   * to retrieve and format a message.
   */
  protected String formatImpl(final String key, final Object... arguments) {
    // Lookup and formatting share the try, so only a missing key is turned into "!KEY!"; a
    // malformed pattern still throws IllegalArgumentException.
    try {
      final String format = m_bundle.getString(key);
      return MessageFormat.format(format, arguments);
    }
    catch (MissingResourceException e) {
      // The surrounding marks indicate that the message is not defined in the bundle.
      return "!" + key + "!";
    }
  }

  // Handler to retrieve a message as an Integer; a single letter yields its character code
  public final Integer getIntegerImpl(String key) {
    // A missing key yields "!KEY!", which fails Integer.valueOf with NumberFormatException.
    String s = getStringImpl(key);
    // A single letter is returned as its character code, so "A" gives 65; a single digit such as
    // "7" is not a letter and parses to 7.
    if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
      return new Integer(s.charAt(0));
    }
    else {
      return Integer.valueOf(s);
    }
  }

  /**
   * Static retrieval of a string using an existing key
   *
   * @param key the key to look up in the string table (before
   * any parameter substitutions)
   * @return the string value as a String object
   * @see java.text.MessageFormat
   */
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }
  
  /**
   * Static shorthand for getString
   *
   * @param key the key to look up in the string table (before
   * any parameter substitutions)
   * @return the string value as a String object
   * @see java.text.MessageFormat
   */
  public static String get(String key) {
    return getString(key);
  }
  
  /**
   * Static format method for convenience.
   * <p>
   * Call this method with a message key to retrieve the string
   * it maps to.
   *
   * @param key the key to look up in the string table (before
   * parameter substitutions)
   * @param arguments the arguments to replace corresponding
   * substitution patterns, if any
   * @return the string value with any format substitutions
   * @see java.text.MessageFormat
   */
  public static String format(final String key, final Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  
  /**
   * Static wrapper to retrieve a message as an Integer
   *
   * @param key the key to look up in the string table
   * @return the message value as an Integer
   */
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }

  /**
   * Retrieve the bundle so callers can handle boilerplate
   * for nls/getBundle/hasMoreLocales in case they want access to multiple
   * messages from the same bundle that might differ by locale but not
   * set the default locale
   * @param locale the preferred locale used to find the bundle
   * @return a handle to the underlying bundle's implementation
   */
  public static ResourceBundle getBundle(Locale locale) {
    // Loads afresh for the given locale instead of reusing the instance bundle; null means the
    // default locale.
    return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, StandaloneMessages.class.getClassLoader());
  }

  /**
   * Retrieve the underlying resource bundle loaded from the properties file
   * <p>
   * N.B. Most callers will not need this.  If you're performing routine string
   * retrieval, use one of the static {@code get()} methods or {@code getIntegerImpl()}.
   * 
   * @return the resource bundle for messages such as the one loaded from the properties file
   */
  public static ResourceBundle getBundle() {
    // Always the bundle for the default locale at class load time, even if the default locale
    // changes later.
    return INSTANCE.m_bundle;
  }

}
