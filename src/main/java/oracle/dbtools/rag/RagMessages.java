package oracle.dbtools.rag;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the retrieval augmented generation (RAG) runtime, looked up in the bundle named
 * after this class.
 */
public final class RagMessages {

    private static final String BUNDLE_NAME = "oracle.dbtools.rag.RagMessages"; //$NON-NLS-1$

    private RagMessages() {
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the formatted message, or the key between exclamation marks when the bundle lacks it
     */
    public static String format(final String key, final Object... arguments) {
        try {
            // The default locale and this class's loader are used on each call. ResourceBundle
            // caches bundles it has loaded.
            final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
                    RagMessages.class.getClassLoader());
            return MessageFormat.format(bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
