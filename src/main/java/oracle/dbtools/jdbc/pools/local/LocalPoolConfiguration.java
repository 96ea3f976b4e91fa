package oracle.dbtools.jdbc.pools.local;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * The settings of a pool folder: those of its {@code pool.xml} (over the global ones), and the
 * secrets of its wallet for the settings the file does not hold (e.g. {@code db.password}). The
 * data source needs nothing beyond these settings.
 */
public class LocalPoolConfiguration implements SecureConfiguration, DataSourceConfigurator {
    private final ConfigurationMap conf;
    private final Wallet wallet;

    /**
     * @param conf the settings
     * @param wallet the wallet of the folder, null when it has none
     */
    public LocalPoolConfiguration(final ConfigurationMap conf, final Wallet wallet) {
        this.conf = conf;
        this.wallet = wallet;
    }

    @Override
    public String get(final String name) {
        final TextOrTextSecret value = getTextOrTextSecret(name);
        return value == null ? null : value.getText();
    }

    @Override
    public String get(final String name, final String defaultValue) {
        final String value = get(name);
        return value == null ? defaultValue : value;
    }

    @Override
    @Deprecated
    public String getPassword(final String name) {
        return get(name);
    }

    @Override
    public TextSecret getSecret(final String name) {
        final TextOrTextSecret value = getTextOrTextSecret(name);
        return value == null ? null : value.getSecret();
    }

    @Override
    public TextOrTextSecret getTextOrTextSecret(final String name) {
        final TextOrTextSecret value = conf.getTextOrTextSecret(name);
        // A value in the settings always wins; the wallet is asked only for names the settings
        // lack and the wallet holds.
        if (value != null || wallet == null || !wallet.contains(name)) {
            return value;
        }
        try {
            return new SecretImpl(wallet.getSecret(name));
        } catch (final WalletException e) {
            // A secret the wallet fails to give reads as an unset setting, so get(name, default)
            // then returns the default.
            return null;
        }
    }

    @Override
    public Iterable<String> propertyNames() {
        // Names and map come from the settings only; wallet secrets appear in neither, so equals
        // and hashCode ignore them.
        return conf.propertyNames();
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        return conf.toMap();
    }

    @Override
    public <T extends DataSource> DataSourceBuilder<T> configure(final DataSourceBuilder<T> builder) throws SQLException {
        // The builder is returned untouched: the settings alone configure the data source.
        return builder;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal to any SecureConfiguration with the same map, not only to this class.
        return obj instanceof SecureConfiguration && toMap().equals(((SecureConfiguration) obj).toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }

    @Override
    public String toString() {
        return "LocalPoolConfiguration " + conf;
    }
}
