package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The messages of the resource generators, read from the resource bundle named after this class.
 */
public final class ResourceGeneratorMessages {
    private ResourceGeneratorMessages() {
    }

    /**
     * @param key the message key
     * @param arguments the arguments of the message pattern
     * @return the message
     */
    public static Translatable from(final String key, final Object... arguments) {
        // Each call makes a new message. This class stands for the bundle, and the key and
        // arguments are passed through as given.
        return new TranslatableMessage(ResourceGeneratorMessages.class, key, "", arguments);
    }
}
