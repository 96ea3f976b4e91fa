/*
 * Looks up message text for the OAuth package in the OAuthTemplateMessages resource bundle. A
 * single instance loads the bundle for the default locale when the class initialises, and the
 * static methods delegate to it. A missing key yields the key wrapped in exclamation marks instead
 * of an exception. from builds a TranslatableMessage tied to this class with an empty default
 * text, to be resolved later.
 */
package oracle.dbtools.oauth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class OAuthTemplateMessages {
    /**
     * Message keys; the factories in OAuthException pass these same key strings as literals.
     */
    public static final String OAuthAuthorization_0 = "OAuthAuthorization.0";
    public static final String OAuthError_10 = "OAuthError.10";
    public static final String OAuthError_11 = "OAuthError.11";
    public static final String OAuthError_12 = "OAuthError.12";
    public static final String OAuthError_0 = "OAuthError.0";
    public static final String OAuthError_2 = "OAuthError.2";
    public static final String OAuthError_1 = "OAuthError.1";
    public static final String OAuthError_4 = "OAuthError.4";
    public static final String OAuthError_3 = "OAuthError.3";
    public static final String OAuthError_6 = "OAuthError.6";
    public static final String OAuthError_5 = "OAuthError.5";
    public static final String OAuthError_8 = "OAuthError.8";
    public static final String OAuthError_7 = "OAuthError.7";
    public static final String OAuthError_9 = "OAuthError.9";
    private static final String BUNDLE_NAME="oracle.dbtools.oauth.OAuthTemplateMessages";
    private static final OAuthTemplateMessages INSTANCE = new OAuthTemplateMessages();
    private final ResourceBundle m_bundle;
    private OAuthTemplateMessages(){
        ResourceBundle b = null;
        // Loaded once, at class initialisation, with the default locale of that moment; later
        // locale changes do not affect getString or format.
        b=ResourceBundle.getBundle( BUNDLE_NAME, Locale.getDefault(), OAuthTemplateMessages.class.getClassLoader());
        m_bundle=b;
    }

    public static TranslatableMessage from(String messageId){
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(String messageId, Object... arguments){
        return new TranslatableMessage(OAuthTemplateMessages.class,messageId, "", arguments);
    }
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // E.g. a missing "OAuthError.6" returns "!OAuthError.6!".
            return '!' + key + '!';
        }
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key){
        return getString(key);
    }
    /**
     * The arguments fill the {n} placeholders, and MessageFormat treats single quotes in the
     * bundle text as quoting.
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * A single-letter value returns its character code, e.g. "A" gives 65. Anything else is parsed
     * as a decimal, so the "!key!" text returned for a missing key throws NumberFormatException.
     */
    public final Integer getIntegerImpl(final String key) {
        final String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        else {
            return Integer.valueOf(s);
        }
    }
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    // to be compatible with resources bundles
    public static ResourceBundle getBundle(Locale l)
    {
        // A null locale falls back to the default, and each call does a fresh bundle lookup
        // instead of reusing the cached one.
        return ResourceBundle.getBundle( BUNDLE_NAME, l == null?Locale.getDefault():l,OAuthTemplateMessages.class.getClassLoader());
    }

    /**
     * Returns the bundle cached at class initialisation.
     */
    public static ResourceBundle getBundle()
    {
        return INSTANCE.m_bundle;
    }
}
