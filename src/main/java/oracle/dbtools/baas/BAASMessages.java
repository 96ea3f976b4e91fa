/*
 * Looks up localized BAAS text from the oracle.dbtools.baas.BAASMessages resource bundle. A single
 * shared instance loads the bundle once for the default locale, and the static getString, format
 * and getInteger methods delegate to it. A missing key yields the key wrapped in exclamation marks
 * instead of an exception. The from methods instead build a TranslatableMessage tied to this
 * class, carrying the key and arguments.
 */
package oracle.dbtools.baas;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class BAASMessages
{
  public static TranslatableMessage from( String messageId )
  {
    return from( messageId, new Object [] {} );
  }

  public static TranslatableMessage from( String messageId, Object... arguments )
  {
    return new TranslatableMessage( BAASMessages.class, messageId, "", arguments );
  }

  /**
   * Keys of bundle entries; the value of each key constant equals its own name.
   */
  public final static String HDR_PROMPT_UNINSTALL_OPTION = "HDR_PROMPT_UNINSTALL_OPTION";

  public final static String OPT_UNINSTALL_KEEP_METADATA = "OPT_UNINSTALL_KEEP_METADATA";

  public final static String BAAS_INSTALL_DESCRIPTION = "BAAS_INSTALL_DESCRIPTION";

  public final static String BAAS_COMMAND_DESCRIPTION = "BAAS_COMMAND_DESCRIPTION";

  public final static String BAAS_CONFIGURATION_LEVEL_DESCRIPTION = "BAAS_CONFIGURATION_LEVEL_DESCRIPTION";

  public final static String BAAS_ENCRYPTION_KEY_DESCRIPTION = "BAAS_ENCRYPTION_KEY_DESCRIPTION";

  public final static String OPT_UNINSTALL_METADATA_AND_COMPONENTS = "OPT_UNINSTALL_METADATA_AND_COMPONENTS";

  public final static String PRODUCT_NAME = "PRODUCT_NAME";

  public final static String DESCRIP_ADMIN_USER_OPTION = "DESCRIP_ADMIN_USER_OPTION";

  public final static String BAAS_UNINSTALL_DESCRIPTION = "BAAS_UNINSTALL_DESCRIPTION";

  public final static String PRODUCT_VERSION = "PRODUCT_VERSION";

  private static final String BUNDLE_NAME = "oracle.dbtools.baas.BAASMessages"; //$NON-NLS-1$

  /**
   * Created eagerly during class initialisation, so that initialisation fails if the bundle cannot
   * be found.
   */
  private static final BAASMessages INSTANCE = new BAASMessages();

  private BAASMessages()
  {
    m_bundle = ResourceBundle.getBundle( BUNDLE_NAME, Locale.getDefault(), BAASMessages.class.getClassLoader() );
  }

  protected String getStringImpl( String key )
  {
    try
    {
      return m_bundle.getString( key );
    }
    catch ( MissingResourceException e )
    {
      // A missing key gives a visible marker instead of failing; for example, key FOO yields
      // !FOO!.
      return '!' + key + '!';
    }
  }

  public static String getString( String key )
  {
    return INSTANCE.getStringImpl( key );
  }

  public static String get( String key )
  { return getString( key ); }

  protected String formatImpl( String key, Object... arguments )
  {
    try
    {
      // Placeholders such as {0} in the bundle text are filled from arguments in order; for
      // example, "Pool {0}" with "default" gives "Pool default".
      return MessageFormat.format( m_bundle.getString( key ), arguments );
    }
    catch ( MissingResourceException e )
    {
      return '!' + key + '!';
    }
  }

  public static String format( String key, Object... arguments )
  { return INSTANCE.formatImpl( key, arguments ); }

  public final Integer getIntegerImpl( String key )
  {
    String s = getStringImpl( key );
    // A single-letter value is read as its character code, so "A" gives 65; any other text must
    // parse as a decimal integer, so a missing key's !key! marker makes valueOf throw
    // NumberFormatException.
    if ( ( s.length() == 1 ) && (Character.isLetter( s.charAt( 0 ) )) )
      return new Integer( s.charAt( 0 ) );
    return Integer.valueOf( s );
  }

  public static Integer getInteger( String key )
  { return INSTANCE.getIntegerImpl( key ); }

  /**
   * Loads a separate bundle for the given locale, using the default locale when it is null; the
   * no-argument overload returns the bundle already held by the shared instance.
   */
  public static ResourceBundle getBundle( Locale locale )
  { return ResourceBundle.getBundle( BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, BAASMessages.class.getClassLoader()); }

  public static ResourceBundle getBundle()
  { return INSTANCE.m_bundle; }

  private final ResourceBundle m_bundle;
}
