package oracle.dbtools.conf;

import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * A configuration together with the version of the remote entity it was read from; two
 * configurations are equal when their settings and versions are.
 */
public final class VersionedConfiguration implements SecureConfiguration {
    private final SecureConfiguration conf;
    private final HttpEntityVersion version;

    /**
     * @param conf the settings
     * @param version the version of the entity they were read from, or null
     */
    public VersionedConfiguration(final SecureConfiguration conf, final HttpEntityVersion version) {
        // The settings are required; the version may be null.
        this.conf = Objects.requireNonNull(conf);
        this.version = version;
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
        // Versions are compared by their text form, so distinct version objects with the same text
        // are equal. A null version compares as the text "null".
        return obj instanceof VersionedConfiguration other && conf.equals(other.conf)
                && Objects.equals(String.valueOf(version), String.valueOf(other.version));
    }

    @Override
    public int hashCode() {
        // Only the settings are hashed. This stays consistent with equals, because equal objects
        // always have equal settings.
        return conf.hashCode();
    }

    @Override
    public String toString() {
        return conf.toString();
    }
}
