package oracle.dbtools.url.mapping;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of URL mapping, kept in the resource bundle of this class's name.
 */
public final class URLMappingMessages {

    private URLMappingMessages() {
    }

    /**
     * The text of a message in the default locale
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the text
     */
    public static String format(final String key, final Object... arguments) {
        // Each call builds a new message from the bundle named after this class, filling the
        // arguments into the key's pattern.
        return new TranslatableMessage(URLMappingMessages.class, key, "", arguments).toString();
    }
}
