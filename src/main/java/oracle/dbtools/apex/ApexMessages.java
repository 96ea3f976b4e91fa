/*
 * Looks up localized message texts for this package from a resource bundle of the same name,
 * loaded once with the default locale through a single shared instance. The static accessors
 * delegate to that instance: getString returns raw text, and format substitutes arguments with
 * MessageFormat. A missing key yields the key wrapped in exclamation marks instead of an
 * exception. The string constants are the keys, and from wraps a key and its arguments in a
 * TranslatableMessage.
 */
package oracle.dbtools.apex;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ApexMessages {

    public final static String ModApex_5 = "ModApex.5";
    public final static String ModApex_4 = "ModApex.4";
    public final static String ModApex_3 = "ModApex.3";
    public final static String ModApex_2 = "ModApex.2";
    public final static String SECURITY_DISABLEDEFAULTEXCLUSIONLIST_DESCRIPTION = "SECURITY_DISABLEDEFAULTEXCLUSIONLIST_DESCRIPTION";
    public final static String ModApex_6 = "ModApex.6";
    public final static String PROCEDURE_PREPROCESS_DESCRIPTION = "PROCEDURE_PREPROCESS_DESCRIPTION";
    public final static String ProcedureUtils_0 = "ProcedureUtils.0";
    public final static String ModApex_1 = "ModApex.1";
    public final static String ModApex_0 = "ModApex.0";
    public final static String VALIDATION_FUNCTION_DESCRIPTION = "VALIDATION_FUNCTION_DESCRIPTION";
    public final static String ICAP_PORT_DESCRIPTION = "ICAP_PORT_DESCRIPTION";
    public final static String MAX_ENTRIES_DESCRIPTION = "MAX_ENTRIES_DESCRIPTION";
    public final static String SECURITY_MAXENTRIES_DESCRIPTION = "SECURITY_MAXENTRIES_DESCRIPTION";
    public final static String ICAP_SERVER_DESCRIPTION = "ICAP_SERVER_DESCRIPTION";
    public final static String PROCEDURE_POSTPROCESS_DESCRIPTION = "PROCEDURE_POSTPROCESS_DESCRIPTION";
    public final static String SECURITY_REQUESTAUTHENTICATIONFUNCTION_DESCRIPTION = "SECURITY_REQUESTAUTHENTICATIONFUNCTION_DESCRIPTION";
    public final static String ICAP_SECURE_PORT_DESCRIPTION = "ICAP_SECURE_PORT_DESCRIPTION";
    public final static String VALIDATION_FUNCTION_TYPE_DESCRIPTION = "VALIDATION_FUNCTION_TYPE_DESCRIPTION";
    public final static String SECURITY_EXCLUSIONLIST_DESCRIPTION = "SECURITY_EXCLUSIONLIST_DESCRIPTION";
    public final static String SECURITY_INCLUSIONLIST_DESCRIPTION = "SECURITY_INCLUSIONLIST_DESCRIPTION";

    private static final String BUNDLE_NAME = "oracle.dbtools.apex.ApexMessages"; //$NON-NLS-1$
    private static final ApexMessages INSTANCE = new ApexMessages();

    private final ResourceBundle m_bundle;

    private ApexMessages()
    {
        // Uses this class's loader to find the bundle; because INSTANCE is built in a static
        // field, a missing bundle makes class initialization fail.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ApexMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String messageId )
    {
        // Passes an empty argument array rather than null.
        return from(messageId, new Object[0]);
    }
    
    public static TranslatableMessage from(String messageId, Object ...arguments)
    {
        return new TranslatableMessage(ApexMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(String key)
    {
        try
        {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // Example: a missing key ModApex.9 returns !ModApex.9!, which makes untranslated keys
            // visible in output.
            return '!' + key + '!';
        }
    }

    public static String getString(String key)
    {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key)
    {
        return getString(key);
    }

    protected String formatImpl(String key, Object ...arguments)
    {
        try
        {
            // Only a missing key is caught here; an invalid pattern makes MessageFormat throw
            // IllegalArgumentException to the caller.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object ...arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key)
    {
        String s = getStringImpl(key);
        // A single-letter value is taken as its character code, so M gives 77. Any other text must
        // be a decimal integer, or Integer.valueOf throws NumberFormatException; this includes the
        // !key! marker returned for a missing key.
        if ((s.length() == 1) && Character.isLetter(s.charAt(0)))
        {
            return new Integer(s.charAt(0));
        }
        else
        {
            return Integer.valueOf(s);
        }
    }

    public static Integer getInteger(String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }

    public static ResourceBundle getBundle(Locale locale) {
        // Loads a bundle for the requested locale on each call, with null meaning the current
        // default locale; unlike getBundle() it does not reuse the shared instance's bundle.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ApexMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        // Returns the bundle fixed at class initialization, under whatever default locale applied
        // then.
        return INSTANCE.m_bundle;
    }
}
