package oracle.dbtools.conf.fs;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * The settings of one pool among many that share a configuration (and its global wallet): a
 * setting held under {@code <prefix>:<name>} is the pool's own value of {@code <name>} and wins
 * over the shared value of {@code <name>}.
 */
public final class PrefixedPoolConfiguration implements SecureConfiguration {
    private final String prefix;
    private final ConfigurationMap conf;

    /**
     * @param prefix the pool's prefix
     * @param shared the shared settings, holding the pool's own under its prefix
     */
    public PrefixedPoolConfiguration(final String prefix, final SecureConfiguration shared) {
        // The colon is appended here, so prefix "pool1" matches "pool1:db.username" but not
        // "pool10:db.username".
        this.prefix = prefix + ':';
        final Map<String, TextOrTextSecret> own = new LinkedHashMap<>();
        final ConfigurationMap.Builder builder = ConfigurationMap.builder();
        for (final String name : shared.propertyNames()) {
            if (name.startsWith(this.prefix)) {
                // The prefix is stripped: "pool1:db.username" is stored as "db.username". Other
                // pools' prefixed names do not start with this prefix and fall through to the
                // shared branch unchanged.
                own.put(name.substring(this.prefix.length()), shared.getTextOrTextSecret(name));
            } else {
                builder.add(name, shared.getTextOrTextSecret(name));
            }
        }
        // Own values are added after every shared one, so they replace the shared value of the
        // same name whatever the source order.
        own.forEach(builder::add);
        this.conf = builder.build();
    }

    @Override
    public String get(final String name) {
        return conf.get(name);
    }

    @Override
    public String get(final String name, final String defaultValue) {
        return conf.get(name, defaultValue);
    }

    @Override
    @Deprecated
    public String getPassword(final String name) {
        return conf.getPassword(name);
    }

    @Override
    public TextSecret getSecret(final String name) {
        return conf.getSecret(name);
    }

    @Override
    public TextOrTextSecret getTextOrTextSecret(final String name) {
        return conf.getTextOrTextSecret(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        return conf.propertyNames();
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        return conf.toMap();
    }

    @Override
    public boolean equals(final Object obj) {
        // The prefix takes part in equality, but hashCode uses only the settings, which keeps the
        // two consistent.
        return obj instanceof PrefixedPoolConfiguration other && prefix.equals(other.prefix) && conf.equals(other.conf);
    }

    @Override
    public int hashCode() {
        return conf.hashCode();
    }

    @Override
    public String toString() {
        return conf.toString();
    }
}
