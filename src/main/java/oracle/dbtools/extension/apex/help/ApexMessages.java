package oracle.dbtools.extension.apex.help;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the APEX extension, kept in the resource bundle of this class's name.
 */
public final class ApexMessages {
    /**
     * Loaded once, when the class is initialized; a missing bundle makes that initialization fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ApexMessages.class.getName());

    private ApexMessages() {
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the message
     */
    public static String format(String key, Object[] arguments) {
        // Takes an array rather than varargs, so callers build the Object[] themselves.
        return MessageFormat.format(BUNDLE.getString(key), arguments);
    }
}
