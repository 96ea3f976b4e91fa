package oracle.dbtools.installer.cli;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Texts of the installer commands, from the bundle of the same name.
 */
public final class InstallCommandLineMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(InstallCommandLineMessages.class.getName());

    private InstallCommandLineMessages() {
    }

    public static String get(final String key, final Object... arguments) {
        return MessageFormat.format(BUNDLE.getString(key), arguments);
    }

    public static TranslatableMessage from(final String key, final Object... arguments) {
        return new TranslatableMessage(InstallCommandLineMessages.class, key, "", arguments);
    }
}
