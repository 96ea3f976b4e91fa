package oracle.dbtools.core.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.sql.DataSource;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;

/**
 * A database wallet delivered as a zip archive: its network service names ({@code tnsnames.ora}),
 * its driver properties ({@code ojdbc.properties}) and its auto-login store ({@code cwallet.sso}).
 * The auto-login store is read as a PKCS#12 key store that has an empty password; its keys and
 * certificates become the TLS context of the connections.
 */
public final class OracleWalletArchive {
    private static final String TNSNAMES = "tnsnames.ora";
    private static final String PROPERTIES = "ojdbc.properties";
    private static final String AUTO_LOGIN = "cwallet.sso";

    private final TNSNames tnsNames;
    private final Properties properties;
    private final AutoLoginWallet autoLogin;

    private OracleWalletArchive(final TNSNames tnsNames, final Properties properties, final AutoLoginWallet autoLogin) {
        this.tnsNames = tnsNames;
        this.properties = properties;
        this.autoLogin = autoLogin;
    }

    /**
     * Read a wallet archive
     * @param in the zip content
     * @return the wallet
     * @throws IOException if the content is not a readable zip
     */
    public static OracleWalletArchive read(final InputStream in) throws IOException {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    final String name = entry.getName();
                    files.put(name.substring(name.lastIndexOf('/') + 1), zip.readAllBytes());
                }
            }
        }
        final TNSNames tns = files.containsKey(TNSNAMES) ? TNSNames.read(new ByteArrayInputStream(files.get(TNSNAMES)))
                : TNSNames.read(InputStream.nullInputStream());
        final Properties properties = new Properties();
        if (files.containsKey(PROPERTIES)) {
            properties.load(new ByteArrayInputStream(files.get(PROPERTIES)));
        }
        return new OracleWalletArchive(tns, properties, AutoLoginWallet.read(files.get(AUTO_LOGIN)));
    }

    public AutoLoginWallet getAutoLoginWallet() {
        return autoLogin;
    }

    /**
     * The driver properties of the wallet
     * @return the properties, empty when the wallet has none
     */
    public Properties getDatabaseToolsProperties() {
        return properties;
    }

    public TNSNames getTNSNames() {
        return tnsNames;
    }

    /**
     * Apply the wallet to a data source: the URL of the builder's service alias, the driver
     * properties and the TLS context
     * @param <T> the type of data source
     * @param builder the builder
     * @return the builder
     */
    public <T extends DataSource> DataSourceBuilder<T> configure(final DataSourceBuilder<T> builder) {
        final TNSEntry entry = tnsNames.getTNSEntry(builder.serviceAlias());
        if (entry != null) {
            (builder.httpsProxy() == null ? entry : entry.withHttpsProxy(builder.httpsProxy())).configure(builder);
        }
        if (!properties.isEmpty()) {
            builder.connectionProperties(properties);
        }
        if (autoLogin.sslContext() != null) {
            builder.sslContext(autoLogin.sslContext());
        }
        return builder;
    }

    /**
     * The auto-login store of a wallet.
     */
    public static final class AutoLoginWallet {
        private final Map<String, KeyStore.Entry> secrets;
        private final SSLContext sslContext;

        private AutoLoginWallet(final Map<String, KeyStore.Entry> secrets, final SSLContext sslContext) {
            this.secrets = secrets;
            this.sslContext = sslContext;
        }

        static AutoLoginWallet read(final byte[] content) throws IOException {
            if (content == null) {
                return new AutoLoginWallet(Collections.emptyMap(), null);
            }
            try {
                final KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(content), new char[0]);
                final Map<String, KeyStore.Entry> entries = new LinkedHashMap<>();
                for (final String alias : Collections.list(store.aliases())) {
                    entries.put(alias, store.isCertificateEntry(alias) ? store.getEntry(alias, null)
                            : store.getEntry(alias, new KeyStore.PasswordProtection(new char[0])));
                }
                final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, new char[0]);
                final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                final SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
                return new AutoLoginWallet(entries, entries.isEmpty() ? null : ssl);
            } catch (GeneralSecurityException | IOException e) {
                // a store in another format holds nothing this server can use
                return new AutoLoginWallet(Collections.emptyMap(), null);
            }
        }

        /**
         * The entries of the store by alias
         * @return the entries, empty when the store is absent or unreadable
         */
        public Map<String, KeyStore.Entry> secrets() {
            return secrets;
        }

        SSLContext sslContext() {
            return sslContext;
        }
    }
}
