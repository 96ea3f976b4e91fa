package oracle.dbtools.plugin.api.conf;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.di.Instances.QualifiedInstance;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Declares a configuration setting: its type, default value and description. Settings are declared
 * as {@code @Named("name") static ConfigurationSetting} fields of registered types; the container
 * binds each setting's configured (or default) value under its name.
 */
public final class ConfigurationSetting {
    private final Class<?> type;
    private final Object defaultValue;
    private final Translatable description;
    private final boolean global;
    private final boolean override;
    private final boolean secure;
    private final ConfigurationStatus status;

    /**
     * The values are copied out of the builder, so changing the builder afterwards leaves this
     * setting unchanged.
     */
    private ConfigurationSetting(Builder builder) {
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.description = builder.description;
        this.global = builder.global;
        this.override = builder.override;
        this.secure = builder.secure;
        this.status = builder.status;
    }

    /**
     * A builder of a text setting with no default
     * @return the builder
     */
    public static Builder setting() {
        // The builder starts with type String, no default, no description, all flags false and
        // status DOCUMENTED.
        return new Builder();
    }

    /**
     * A setting whose type is the type of its default value
     * @param defaultValue the default value
     * @return the setting
     */
    public static ConfigurationSetting setting(Object defaultValue) {
        // The type is the runtime class of the value, so setting(5) has type Integer. A null
        // default throws NullPointerException; use the Class overload for a setting with no
        // default.
        return setting().type(defaultValue.getClass()).defaultValue(defaultValue).build();
    }

    /**
     * A described setting whose type is the type of its default value
     * @param defaultValue the default value
     * @param description the description
     * @return the setting
     */
    public static ConfigurationSetting setting(Object defaultValue, Translatable description) {
        return setting().type(defaultValue.getClass()).defaultValue(defaultValue).description(description).build();
    }

    /**
     * A setting of a type
     * @param <T> the type
     * @param type the type
     * @param defaultValue the default value, or null
     * @return the setting
     */
    public static <T> ConfigurationSetting setting(Class<T> type, T defaultValue) {
        // An explicit type allows a null default and a declared type wider than the value's class.
        return setting().type(type).defaultValue(defaultValue).build();
    }

    /**
     * A described setting of a type
     * @param <T> the type
     * @param type the type
     * @param defaultValue the default value, or null
     * @param description the description
     * @return the setting
     */
    public static <T> ConfigurationSetting setting(Class<T> type, T defaultValue, Translatable description) {
        return setting().type(type).defaultValue(defaultValue).description(description).build();
    }

    /**
     * The settings a type declares as {@code @Named static ConfigurationSetting} fields
     * @param type the type
     * @return the settings by name
     */
    public static Map<String, ConfigurationSetting> settings(Class<?> type) {
        // A TreeMap returns the settings sorted by name. If two fields share a name, the later one
        // put replaces the earlier.
        Map<String, ConfigurationSetting> settings = new TreeMap<>();
        // This includes every registered singleton whose bound type is assignable to
        // ConfigurationSetting.
        for (QualifiedInstance<ConfigurationSetting> setting : TypeReflections.of(type).singletons()
                .qualifiedInstances(ConfigurationSetting.class)) {
            settings.put(setting.qualifier().name(), setting.get());
        }
        return Collections.unmodifiableMap(settings);
    }

    /**
     * A builder seeded with this setting
     * @return the builder
     */
    public Builder modify() {
        // This seeds a new builder, so the setting itself stays immutable and modify().build()
        // yields an equal copy.
        Builder builder = new Builder();
        builder.type = type;
        builder.defaultValue = defaultValue;
        builder.description = description;
        builder.global = global;
        builder.override = override;
        builder.secure = secure;
        builder.status = status;
        return builder;
    }

    /** @return the type of the setting's value */
    public Class<?> type() { return type; }

    /** @return the default value, or null */
    public Object defaultValue() { return defaultValue; }

    /** @return the description, or null */
    public Translatable description() { return description; }

    /** @return whether the setting may only be set globally, not per pool */
    public boolean isGlobal() { return global; }

    /** @return whether the setting may be overridden per schema */
    public boolean canOverride() { return override; }

    /** @return whether the value is secret */
    public boolean isSecure() { return secure; }

    /** @return whether the setting is documented */
    public ConfigurationStatus status() { return status; }

    @Override
    public String toString() {
        // A secure setting's default value is masked so it does not reach logs.
        return "ConfigurationSetting[" + type.getSimpleName() + ", default=" + (secure ? "*****" : defaultValue) + "]";
    }

    /**
     * Builds a setting
     */
    public static final class Builder {
        private Class<?> type = String.class;
        private Object defaultValue;
        private Translatable description;
        private boolean global;
        private boolean override;
        private boolean secure;
        private ConfigurationStatus status = ConfigurationStatus.DOCUMENTED;

        /**
         * Package-private, so builders come only from setting() or modify().
         */
        Builder() {
        }

        /** @param type the value type @return this builder */
        public Builder type(Class<?> type) { this.type = type; return this; }

        /** @param defaultValue the default value @return this builder */
        public Builder defaultValue(Object defaultValue) { this.defaultValue = defaultValue; return this; }

        /** @param description the description @return this builder */
        public Builder description(Translatable description) { this.description = description; return this; }

        /** @param global whether only global @return this builder */
        public Builder global(boolean global) { this.global = global; return this; }

        /** @param override whether schema overridable @return this builder */
        public Builder override(boolean override) { this.override = override; return this; }

        /** @param secure whether secret @return this builder */
        public Builder secure(boolean secure) { this.secure = secure; return this; }

        /** @param status the documentation status @return this builder */
        public Builder status(ConfigurationStatus status) { this.status = status; return this; }

        /** @return the setting */
        public ConfigurationSetting build() { return new ConfigurationSetting(this); }
    }
}
