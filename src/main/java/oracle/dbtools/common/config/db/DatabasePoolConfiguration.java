/*
 * Pairs a pool's settings with the pool's identifier and the instant they were read, and answers
 * every settings lookup by delegating to the wrapped configuration. Builders start either from an
 * identifier, stamped with the current time, or from an existing instance, keeping its settings
 * and time. A nested DatabasePoolConfiguration is unwrapped, so settings are never wrapped twice.
 * Equality and hash code depend on the settings map alone, so neither the identifier nor the
 * creation time tells instances apart.
 */
package oracle.dbtools.common.config.db;

import java.time.Instant;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * The configuration a pool was built from, with the pool's identifier and the time it was read.
 * It equals any configuration holding the same settings.
 */
public final class DatabasePoolConfiguration implements SecureConfiguration {
    /**
     * Not part of equals or hashCode, so pools with the same settings compare equal.
     */
    private final DataSourceIdentifier id;
    private final SecureConfiguration conf;
    private final Instant created;

    private DatabasePoolConfiguration(final DataSourceIdentifier id, final SecureConfiguration conf, final Instant created) {
        this.id = id;
        this.conf = conf;
        this.created = created;
    }

    /**
     * Start the configuration of a pool
     * @param id the pool
     * @return a builder
     */
    public static Builder builder(final DataSourceIdentifier id) {
        // The time is taken when the builder is made, not at build; created can replace it.
        return new Builder(id, null, Instant.now());
    }

    public Builder modify() {
        // Keeps the original read time unless created is called, so a modified copy still reports
        // when its settings were first read.
        return new Builder(id, conf, created);
    }

    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public String get(final String name) {
        // Every lookup delegates to the wrapped settings, so the builder must be given conf before
        // build for these calls to answer.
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
        // Compares against any SecureConfiguration by its settings map, not only against this
        // class.
        return obj instanceof SecureConfiguration && toMap().equals(((SecureConfiguration) obj).toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }

    @Override
    public String toString() {
        // Prints only the identifier and time; no settings appear in the text.
        return "DatabasePoolConfiguration [id=" + id + ", created=" + created + "]";
    }

    /**
     * Builds a {@link DatabasePoolConfiguration}.
     */
    public static final class Builder {
        private final DataSourceIdentifier id;
        private SecureConfiguration conf;
        private Instant created;

        private Builder(final DataSourceIdentifier id, final SecureConfiguration conf, final Instant created) {
            this.id = id;
            this.conf = conf;
            this.created = created;
        }

        public Builder created(final Instant created) {
            this.created = created;
            return this;
        }

        public Builder conf(final SecureConfiguration conf) {
            // Passing a DatabasePoolConfiguration stores its inner settings rather than the
            // wrapper with its own id and time, keeping a single layer of delegation.
            this.conf = conf instanceof DatabasePoolConfiguration ? ((DatabasePoolConfiguration) conf).conf : conf;
            return this;
        }

        public DatabasePoolConfiguration build() {
            return new DatabasePoolConfiguration(id, conf, created);
        }
    }
}
