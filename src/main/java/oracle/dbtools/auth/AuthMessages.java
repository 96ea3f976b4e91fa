package oracle.dbtools.auth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Class that gives direct access to message strings from their keys.
 */
public  class AuthMessages 
{
  /**
   * The single bundle base name, used by both the instance bundle and getBundle(Locale).
   */
  private static final String BUNDLE_NAME="oracle.dbtools.auth.AuthMessages"; //$NON-NLS-1$

  
  /**
   * Private canonical instance of AuthMessage bundle class so that we can easily obtain
   * required resource strings without having to code the bundle name in multiple
   * places.
   */
  private static final AuthMessages INSTANCE = new AuthMessages();

  /**
   * The bundle is resolved once, for the default locale at the time the class is initialised.
   * Later changes to the default locale do not affect it.
   */
  private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), AuthMessages.class.getClassLoader());
  
  // Private constructor; the only instance is INSTANCE. 
  private AuthMessages(){}
  
  /**
   * Creates a {@link TranslatableMessage} based on the given message key.
   * @param key The message key for the translatable message.
   * @return A message object.
   */
  public static final TranslatableMessage from( final String key ) {
      // Delegates with no parameters, so the message is formatted without substitutions.
      return from( key, new Object[0] );
  }
  
  /**
   * Creates a {@link TranslatableMessage} based on the given message key.
   * @param key The message key for the translatable message.
   * @param parms The parameters to substitute using {@link MessageFormat}.
   * @return A message object.
   */
    public static final TranslatableMessage from(final String key, final Object... parms) {
        // The empty string is the fallback text. Unlike the descriptions in
        // AccessTokenAuthenticatorBase, these messages carry no inline default.
        return new TranslatableMessage(AuthMessages.class, key, "", parms);
    }

/**
   * Returns underlying string from resource bundle this class is hiding
   * @param key String key to look up
   * @return String contents of the key, or "!key!" should it not be found
   */
  protected String getStringImpl(String key)
  {
    try
    {
      // A missing key is turned into a visible "!key!" marker rather than an exception. For
      // example, "FOO" becomes "!FOO!".
      return m_bundle.getString(key);
    }
    catch(MissingResourceException mre)
    {
      return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Returns underlying string from resource bundle this class is hiding
   * @param s message key
   * @return String contents of the key
   */
  public static String getString(String s)
  {
    return INSTANCE.getStringImpl(s);
  }

  /**
   * Returns underlying string from resource bundle this class is hiding
   * @param s message key
   * @return String contents of the key
   */
  public static String get(String s)
  {
    return getString(s);
  }
  
  /**
   * Returns the formatted string from the resource bundle this class is hiding
   * 
   * @param key String key to look up
   * @param args The parameters to substitute using {@link MessageFormat}
   * @return Formatted contents of the key, or "!key!" should it not be found
   */
  protected String formatImpl( String key, Object... args )
  {
      try {
        // The bundle text is a MessageFormat pattern, so single quotes and braces inside it follow
        // MessageFormat quoting rules.
        return MessageFormat.format( m_bundle.getString( key ), args );
      }
      catch( MissingResourceException e ) {
          return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
      }
  }
  
  /**
   * Returns the formatted string from the resource bundle this class is hiding
   * @param key String key to look up
   * @param args The parameters to substitute using {@link MessageFormat}
   * @return Formatted contents of the key, or "!key!" should it not be found
   */
  public static String format( String key, Object... args )
  {
      return INSTANCE.formatImpl( key, args );
  }

  /**
   * Returns underlying integer of an entry in the resource bundle.
   * A single letter entry yields its character code.
   * @param key String key to look up.
   * @return Integer contents of the key.
   */
  public final Integer getIntegerImpl(String key)
  {
    String s = getStringImpl(key); 
    // A single letter entry is returned as its character code. For example, "A" becomes 65.
    if(s.length() == 1 && Character.isLetter(s.charAt(0))) {
      return new Integer(s.charAt(0));
    }
    // Any other entry must parse as a decimal integer, or a NumberFormatException is thrown. That
    // includes the "!key!" marker for a missing key.
    return Integer.valueOf(s);
  }
  
  /**
   * Returns underlying integer from resource bundle this class is hiding
   * @param s message key
   * @return Integer contents of the key
   */
  public static Integer getInteger(final String s) {
    return INSTANCE.getIntegerImpl(s);
  }
  
  public static ResourceBundle getBundle(final Locale locale) {
      // A null locale falls back to the default locale. This lookup does not reuse the cached
      // instance bundle.
      return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, AuthMessages.class.getClassLoader());
  }
  
  public static ResourceBundle getBundle() {
      // Returns the bundle for the default locale that was fixed when the class was initialised.
      return INSTANCE.m_bundle;
  }
  
/**
 * The constants below are message keys in the bundle, given as compile-time names.
 */
public static final String JWT_PROFILE_MODE="JWT_PROFILE_MODE";
public static final String CredentialsLockTimeDescription="CredentialsLockTimeDescription";
public static final String NOT_AUTHORIZED="NOT_AUTHORIZED";
public static final String JWT_PROFILE_JWK_URL="JWT_PROFILE_JWK_URL";
public static final String JWKS_READ_TIMEOUT="JWKS_READ_TIMEOUT";
public static final String JWT_PROFILE_ALLOWED_ROLES="JWT_PROFILE_ALLOWED_ROLES";
public static final String BearerTokens_3="BearerTokens.3";
public static final String JWKS_MAX_SIZE="JWKS_MAX_SIZE";
public static final String PAR_ENABLED="PAR_ENABLED";
public static final String JWT_PROFILE_AUDIENCE="JWT_PROFILE_AUDIENCE";
public static final String JWT_PROFILE_DB_ACCESS_CLIENT_SECRET="JWT_PROFILE_DB_ACCESS_CLIENT_SECRET";
public static final String JWT_PROFILE_DEEPSEC_MODE="JWT_PROFILE_DEEPSEC_MODE";
public static final String JWT_PROFILE_AUTHORIZATION_SERVER_URL="JWT_PROFILE_AUTHORIZATION_SERVER_URL";
public static final String JWT_PROFILE_DB_ACCESS_SCOPE="JWT_PROFILE_DB_ACCESS_SCOPE";
public static final String CredentialsFileDescription="CredentialsFileDescription";
public static final String INVALID_MAC_KEY="INVALID_MAC_KEY";
public static final String JWT_ALLOWED_AGE="JWT_ALLOWED_AGE";
public static final String INVALID_ENCRYPTION_KEY="INVALID_ENCRYPTION_KEY";
public static final String JWT_PROFILE_DEEPSEC_ENABLED="JWT_PROFILE_DEEPSEC_ENABLED";
public static final String CredentialsAttemptsDescription="CredentialsAttemptsDescription";
public static final String JWT_PROFILE_ENABLED="JWT_PROFILE_ENABLED";
public static final String JWT_PROFILE_ALLOWED_SCOPES="JWT_PROFILE_ALLOWED_SCOPES";
public static final String JWKS_ALLOWED_URLS="JWKS_ALLOWED_URLS";
public static final String JWT_PROFILE_DB_ACCESS_TOKEN_ENDPOINT="JWT_PROFILE_DB_ACCESS_TOKEN_ENDPOINT";
public static final String JWKS_MIN_INTERVAL="JWKS_MIN_INTERVAL";
public static final String BearerTokens_0="BearerTokens.0";
public static final String JWT_ALLOWED_SKEW="JWT_ALLOWED_SKEW";
public static final String BearerTokens_2="BearerTokens.2";
public static final String BearerTokens_1="BearerTokens.1";
public static final String JWKS_CONNECTION_TIMEOUT="JWKS_CONNECTION_TIMEOUT";
public static final String JWT_PROFILE_ISSUER="JWT_PROFILE_ISSUER";
public static final String JWT_PROFILE_ROLE_CLAIM="JWT_PROFILE_ROLE_CLAIM";
public static final String JWT_PROFILE_DB_ACCESS_CLIENT_ID="JWT_PROFILE_DB_ACCESS_CLIENT_ID";
public static final String INVALID_CREDENTIALS="INVALID_CREDENTIALS";

}
