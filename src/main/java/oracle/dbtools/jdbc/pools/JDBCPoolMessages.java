package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The messages of the pools, kept in the resource bundle of this class's name.
 */
public final class JDBCPoolMessages {

    private JDBCPoolMessages() {
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the message
     */
    public static TranslatableMessage from(final String key, final Object... arguments) {
        // The bundle is looked up by this class's name, so it has to move with the class.
        return new TranslatableMessage(JDBCPoolMessages.class, key, "", arguments);
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the text of the message in the default locale
     */
    public static String format(final String key, final Object... arguments) {
        // Formats right away. Use from() where the message should stay translatable.
        return from(key, arguments).toString();
    }
}
