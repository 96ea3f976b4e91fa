package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the wallets of a configuration folder. A folder's wallet is its
 * {@code wallet/cwallet.sso}: an auto-login store, read as a PKCS#12 key store with an empty
 * password, whose secret key entries are the wallet's entries (alias and UTF-8 text).
 */
@Provides
public class Wallets {
    private static final char[] AUTO_LOGIN = new char[0];

    /**
     * The wallet of a folder
     * @param folder the folder
     * @return the wallet, or null when the folder holds none
     * @throws IOException if the wallet cannot be read
     */
    public Wallet read(final Path folder) throws IOException {
        return readFile(folder.resolve("wallet").resolve("cwallet.sso"));
    }

    /**
     * The wallet of an auto-login store
     * @param file the store, or a folder holding {@code cwallet.sso}
     * @return the wallet, or null when there is no such store
     * @throws IOException if the store cannot be read
     */
    public static Wallet readFile(final Path file) throws IOException {
        final Path store = Files.isDirectory(file) ? file.resolve("cwallet.sso") : file;
        if (!Files.isRegularFile(store)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(store)) {
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, AUTO_LOGIN);
            final Wallet.Builder wallet = Wallet.builder();
            for (final String alias : Collections.list(keys.aliases())) {
                final KeyStore.Entry entry = keys.isKeyEntry(alias)
                        ? keys.getEntry(alias, new KeyStore.PasswordProtection(AUTO_LOGIN)) : null;
                if (entry instanceof KeyStore.SecretKeyEntry secret) {
                    final char[] text = new String(secret.getSecretKey().getEncoded(), StandardCharsets.UTF_8).toCharArray();
                    wallet.set(alias, text);
                    SecretsUtil.erase(text);
                }
            }
            return wallet.build();
        } catch (final GeneralSecurityException | IOException e) {
            final WalletException error = new WalletException("Cannot read the wallet " + store + ": " + e.getMessage());
            error.initCause(e);
            throw error;
        }
    }
}
