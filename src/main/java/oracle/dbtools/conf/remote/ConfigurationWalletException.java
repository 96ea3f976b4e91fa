package oracle.dbtools.conf.remote;

import java.io.IOException;

/**
 * The wallet given for the remote configuration endpoint lacks an entry its credentials need, or
 * holds a value that is not supported.
 */
public class ConfigurationWalletException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param path the wallet's path, or null
     * @param key the missing entry
     */
    public ConfigurationWalletException(final String path, final String key) {
        // A null path is left out with its space, so the message reads "The configuration wallet
        // has no entry: " and the key.
        super("The configuration wallet " + (path == null ? "" : path + " ") + "has no entry: " + key);
    }

    /**
     * @param path the wallet's path, or null
     * @param key the entry
     * @param value its unsupported value
     */
    public ConfigurationWalletException(final String path, final String key, final String value) {
        // The unsupported value goes into the message exactly as read from the wallet.
        super("The configuration wallet " + (path == null ? "" : path + " ") + "entry " + key
                + " has an unsupported value: " + value);
    }
}
