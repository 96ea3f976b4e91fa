package oracle.dbtools.installer.cli;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Texts of the installer commands, from the bundle of the same name.
 */
public final class InstallCommandLineMessages {
    private InstallCommandLineMessages() {
    }

    /**
     * Returns the text of from(key, arguments). Use from where the message should stay a
     * TranslatableMessage.
     */
    public static String get(final String key, final Object... arguments) {
        return from(key, arguments).toString();
    }

    public static TranslatableMessage from(final String key, final Object... arguments) {
        return new TranslatableMessage(InstallCommandLineMessages.class, key, "", arguments);
    }
}
