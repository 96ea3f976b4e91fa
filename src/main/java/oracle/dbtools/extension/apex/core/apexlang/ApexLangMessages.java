package oracle.dbtools.extension.apex.core.apexlang;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of APEXlang applications, kept in the resource bundle of this class's name.
 */
public final class ApexLangMessages {
    /**
     * Loaded once, when the class is initialized; a missing bundle makes that initialization fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ApexLangMessages.class.getName());

    private ApexLangMessages() {
    }

    /**
     * @param key the message key
     * @return the message
     */
    public static String get(String key) {
        // An unknown key throws MissingResourceException.
        return BUNDLE.getString(key);
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the message
     */
    public static String format(String key, Object... arguments) {
        // The text is a MessageFormat pattern, so a literal apostrophe must be doubled.
        return MessageFormat.format(BUNDLE.getString(key), arguments);
    }
}
