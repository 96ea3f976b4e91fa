package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An exception whose message can be shown in the locale a client prefers.
 */
public interface TranslatableException {

    /**
     * The message of the exception
     *
     * @return the translatable message
     */
    Translatable getTranslatableMessage();
}
