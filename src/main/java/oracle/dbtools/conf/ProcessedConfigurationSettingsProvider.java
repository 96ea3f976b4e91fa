/*
 * Resolves each discovered named configuration setting against a raw configuration into a snapshot
 * of typed values. The constructor collects descriptors once from the singleton instances;
 * snapshot then looks up each name in the given configuration, uses the setting's default when the
 * name is absent, converts present values through ConfigurationSettingsUtils.valueOf, and pairs
 * the non-null values with the full descriptor list.
 */
package oracle.dbtools.conf;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Builds the processed {@link ConfigurationSetting} view from the raw
 * {@link SecureConfiguration}.
 *
 * <p>The descriptors of the discovered named {@link ConfigurationSetting}s are
 * collected once, at construction.</p>
 */
@Provides
@ApplicationScoped
public class ProcessedConfigurationSettingsProvider
{
    private final Log log;
    /**
     * Immutable and fixed at construction, so settings registered afterwards are never resolved by
     * this provider.
     */
    private final List<ProcessedConfigurationSettingDescriptor> descriptors;

    @Inject
    public ProcessedConfigurationSettingsProvider(final Log log,
            final TypeReflections types)
    {
        this.log = log;
        final List<Instances.QualifiedInstance<ConfigurationSetting>> instances =
                types.singletons().qualifiedInstances(ConfigurationSetting.class);
        // With no discovered settings, every later snapshot call returns the shared empty
        // snapshot.
        if (instances == null || instances.isEmpty())
        {
            this.descriptors = List.of();
        }
        else
        {
            final List<ProcessedConfigurationSettingDescriptor> discovered = new ArrayList<>();
            for (final Instances.QualifiedInstance<ConfigurationSetting> instance : instances)
            {
                final String name = instance.qualifier().name();
                // Unnamed settings are dropped because values are looked up and keyed by name.
                if (name != null)
                {
                    discovered.add(ProcessedConfigurationSettingDescriptor.from(instance));
                }
            }
            this.descriptors = List.copyOf(discovered);
        }
    }

    /**
     * Returns the currently discovered processed-setting descriptors.
     *
     * @return descriptors for all visible named configuration settings
     */
    public List<ProcessedConfigurationSettingDescriptor> descriptors()
    {
        // The immutable list is returned as is, without a further copy.
        return descriptors;
    }

    /**
     * Builds a processed-settings snapshot from the supplied raw configuration.
     *
     * @param rawConf raw service configuration
     * @return processed settings snapshot containing the resolved values and descriptors
     */
    public ProcessedConfigurationSettingsSnapshot snapshot(final SecureConfiguration rawConf)
    {
        if (descriptors.isEmpty())
        {
            return ProcessedConfigurationSettingsSnapshot.empty();
        }

        // A LinkedHashMap keeps descriptor order, so log lines and the snapshot's values follow
        // discovery order.
        final Map<String, Object> confSettings = new LinkedHashMap<>(descriptors.size());
        for (final ProcessedConfigurationSettingDescriptor descriptor : descriptors)
        {
            final String name = descriptor.name();
            final ConfigurationSetting setting = descriptor.setting();
            final TextOrTextSecret textOrTextSecret = rawConf.getTextOrTextSecret(name);
            // The default applies only when the key is absent; a present value that fails
            // conversion yields null and is left out rather than replaced by the default.
            final Object value = textOrTextSecret == null
                    ? setting.defaultValue()
                    : ConfigurationSettingsUtils.valueOf(log, name, setting, textOrTextSecret);
            if (value != null)
            {
                logInjection(name, setting, value);
                confSettings.put(name, value);
            }
        }
        // All descriptors are passed, including those without a value; the snapshot binds only the
        // names that have one.
        return new ProcessedConfigurationSettingsSnapshot(confSettings, descriptors);
    }

    private void logInjection(final String name, final ConfigurationSetting setting, final Object value)
    {
        if (log != null)
        {
            // Secure settings appear masked in this line.
            log.fine("Injecting setting: " + name + " = "
                    + ConfigurationSettingsUtils.displayValueForLog(name, setting, value));
        }
    }
}
