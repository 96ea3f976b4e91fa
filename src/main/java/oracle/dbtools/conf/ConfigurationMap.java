package oracle.dbtools.conf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * An immutable map of settings. Settings files are {@link Properties} XML documents
 * ({@code <entry key="name">value</entry>}); a setting that {@link ConfigurationBase#isSecret(String)}
 * is held as a secret.
 */
public final class ConfigurationMap implements SecureConfiguration {
    /**
     * Shared by every empty() call; its backing map is immutable, so the instance cannot change.
     */
    private static final ConfigurationMap EMPTY = new ConfigurationMap(Collections.emptyMap());

    private final Map<String, TextOrTextSecret> values;

    private ConfigurationMap(Map<String, TextOrTextSecret> values) {
        this.values = values;
    }

    /**
     * The map holding no setting
     * @return the empty map
     */
    public static ConfigurationMap empty() {
        return EMPTY;
    }

    /**
     * A builder of a map
     * @return the builder
     */
    public static Builder builder() {
        return new Builder(new LinkedHashMap<>());
    }

    /**
     * A map of some values
     * @param values the values by name
     * @return the map
     */
    public static ConfigurationMap from(Map<String, TextOrTextSecret> values) {
        // The given map is copied into a new LinkedHashMap, so later changes to the caller's map
        // do not reach this one; its iteration order is kept.
        return new ConfigurationMap(new LinkedHashMap<>(values));
    }

    /**
     * Read a settings file
     * @param path the file
     * @return its settings
     * @throws IOException if the file cannot be read or is not a settings document
     */
    public static ConfigurationMap read(Path path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.loadFromXML(in);
        }
        Builder builder = builder();
        // Names pass through a TreeMap so settings are added in sorted order, whatever the file's
        // order. propertyNames, toString and asInputStream then see names alphabetically.
        for (String name : new TreeMap<>((Map<?, ?>) properties).keySet().toArray(new String[0])) {
            // Values go through add(String, String), so a name that isSecret is wrapped as a
            // secret at load time.
            builder.add(name, properties.getProperty(name));
        }
        return builder.build();
    }

    /**
     * A builder seeded with these settings
     * @return the builder
     */
    public Builder modify() {
        return new Builder(new LinkedHashMap<>(values));
    }

    /**
     * These settings as a settings document
     * @return the document
     * @throws IOException if it cannot be written
     */
    public InputStream asInputStream() throws IOException {
        Properties properties = new Properties();
        for (Map.Entry<String, TextOrTextSecret> entry : values.entrySet()) {
            TextOrTextSecret value = entry.getValue();
            // Secrets are written decrypted. Reading the document back with read(Path) re-wraps a
            // value as secret only when its name isSecret.
            properties.setProperty(entry.getKey(),
                    value.isSecret() ? SecretsUtil.decryptSecret(value.getSecret()) : value.getText());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null comment writes no comment element to the document.
        properties.storeToXML(out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public String get(String name) {
        TextOrTextSecret value = values.get(name);
        // A secret setting yields null here just like a missing one; only getPassword, getSecret
        // and getTextOrTextSecret return it.
        return value == null || value.isSecret() ? null : value.getText();
    }

    @Override
    public String get(String name, String defaultValue) {
        String value = get(name);
        // A secret setting also yields defaultValue, since get(name) hides it.
        return value == null ? defaultValue : value;
    }

    @Override
    @Deprecated
    public String getPassword(String name) {
        TextOrTextSecret value = values.get(name);
        if (value == null) {
            return null;
        }
        // Unlike get, this returns secrets in clear text.
        return value.isSecret() ? SecretsUtil.decryptSecret(value.getSecret()) : value.getText();
    }

    @Override
    public TextSecret getSecret(String name) {
        TextOrTextSecret value = values.get(name);
        if (value == null) {
            return null;
        }
        // A plain text value is wrapped into a new TextSecret on every call.
        return value.isSecret() ? value.getSecret() : SecretsUtil.toTextSecret(value.getText().toCharArray(), true);
    }

    @Override
    public TextOrTextSecret getTextOrTextSecret(String name) {
        return values.get(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        // Read-only view; values never changes after construction.
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        // Returns a copy, so callers may change it freely.
        return new LinkedHashMap<>(values);
    }

    @Override
    public boolean equals(Object obj) {
        // Map.equals ignores iteration order, so maps with the same entries in a different order
        // are equal.
        return obj instanceof ConfigurationMap && values.equals(((ConfigurationMap) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, TextOrTextSecret> entry : values.entrySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            // Secret values are masked so they never appear in the text form.
            text.append(entry.getKey()).append('=').append(entry.getValue().isSecret() ? "*****" : entry.getValue().getText());
        }
        return text.append('}').toString();
    }

    /**
     * Builds a map; a setting added later replaces one of the same name
     */
    public static final class Builder {
        private final Map<String, TextOrTextSecret> values;

        /**
         * Takes the given map as its own store; every caller passes a fresh map.
         */
        Builder(Map<String, TextOrTextSecret> values) {
            this.values = values;
        }

        /**
         * Add a setting; a null value removes it
         * @param name the name
         * @param value the text, held as a secret when the name is secret
         * @return this builder
         */
        public Builder add(String name, String value) {
            if (value == null) {
                values.remove(name);
            } else if (ConfigurationBase.isSecret(name)) {
                values.put(name, new SecretImpl(SecretsUtil.toTextSecret(value.toCharArray(), true)));
            } else {
                values.put(name, new TextImpl(value));
            }
            return this;
        }

        /**
         * Add a setting; a null value removes it
         * @param name the name
         * @param value the value
         * @return this builder
         */
        public Builder add(String name, TextOrTextSecret value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
            return this;
        }

        /**
         * Add a secret setting
         * @param name the name
         * @param value the secret
         * @return this builder
         */
        public Builder add(String name, TextSecret value) {
            return add(name, value == null ? null : new SecretImpl(value));
        }

        /**
         * Add every setting of a configuration
         * @param conf the configuration, or null
         * @return this builder
         */
        public Builder add(SecureConfiguration conf) {
            if (conf != null) {
                for (String name : conf.propertyNames()) {
                    add(name, conf.getTextOrTextSecret(name));
                }
            }
            return this;
        }

        /**
         * Remove a setting
         * @param name the name
         * @return this builder
         */
        public Builder remove(String name) {
            values.remove(name);
            return this;
        }

        /**
         * Remove every setting
         * @return this builder
         */
        public Builder clear() {
            values.clear();
            return this;
        }

        /**
         * @return the map
         */
        public ConfigurationMap build() {
            // Copies the store, so further changes through this builder never reach a map already
            // built.
            return new ConfigurationMap(new LinkedHashMap<>(values));
        }
    }
}
