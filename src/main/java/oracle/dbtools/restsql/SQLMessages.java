package oracle.dbtools.restsql;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The messages of the REST enabled SQL service, read from the resource bundle named after this
 * class.
 */
public final class SQLMessages {
    /**
     * Static access only.
     */
    private SQLMessages() {
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the message
     */
    public static Translatable from(final String key, final Object... arguments) {
        // The message is looked up in the bundle named after SQLMessages; the arguments fill the
        // message pattern in order.
        return new TranslatableMessage(SQLMessages.class, key, "", arguments);
    }
}
