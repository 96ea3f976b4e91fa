package oracle.dbtools.conf;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.conf.etcd.EtcdConfiguration;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
* Validation, conversion and injection of configuration settings
*/
public class ConfigurationSettings
{
    private final Log log;
    private final SecureConfiguration conf;
    
    /**
    * Constructor without a {@link Log}
    * @param conf the configuration
    */
    public ConfigurationSettings(SecureConfiguration conf)
    {
        // Passing a null log means no warnings or fine-level injection messages are emitted; every
        // log use in this class is guarded by a null check.
        this(null, conf);
    }
    
    /**
    * Constructor
    * @param log the services Log
    * @param conf the configuration
    */
    public ConfigurationSettings(Log log, SecureConfiguration conf)
    {
        this.log = log;
        this.conf = conf;
    }
    
    /**
    * Injects the raw configuration, its convenience SecureConfiguration subclasses
    * (RemoteConfiguration, etc) and the processed {@link ConfigurationSetting} related values
    * obtained by processing the raw {@link SecureConfiguration}
    * @param scope the scope
    * @return the scope
    */
    public Services.Builder inject(final Services.Builder scope)
    {
        // Raw bindings go first so the processed values, bound under name-qualified types, are
        // added on top of a scope that already exposes the configuration objects.
        injectRawConfig(scope);
        processAndInjectConfig(scope);
        return scope;
    }

    /**
     * Injects the raw configuration and a caller-provided processed configuration map.
     *
     * @param scope the scope
     * @param processedConfigurationSettings processed configuration values keyed by logical name
     * @return the scope
     */
    public Services.Builder injectProcessed(
            final Services.Builder scope,
            final Map<String, Object> processedConfigurationSettings)
    {
        // Fallback path of last resort: infer qualifiers from runtime value types.
        return injectProcessed(
                scope,
                ProcessedConfigurationSettingDescriptor.fromValues(processedConfigurationSettings),
                processedConfigurationSettings);
    }

    /**
     * Injects the raw configuration and a precomputed processed-settings snapshot.
     *
     * @param scope the scope
     * @param snapshot processed settings snapshot
     * @return the scope
     */
    public Services.Builder injectProcessed(
            final Services.Builder scope,
            final ProcessedConfigurationSettingsSnapshot snapshot)
    {
        // The raw configuration is always bound, even when the snapshot is null and no processed
        // settings are injected.
        injectRawConfig(scope);
        if (snapshot != null)
        {
            snapshot.injectInto(scope);
        }
        return scope;
    }

    /**
     * Injects the raw configuration and a caller-provided processed configuration map using
     * precomputed descriptors.
     *
     * @param scope the scope
     * @param descriptors precomputed processed-setting descriptors
     * @param processedConfigurationSettings processed configuration values keyed by logical name
     * @return the scope
     */
    public Services.Builder injectProcessed(
            final Services.Builder scope,
            final List<ProcessedConfigurationSettingDescriptor> descriptors,
            final Map<String, Object> processedConfigurationSettings)
    {
        injectRawConfig(scope);
        // A null descriptor list or a null value map skips the processed bindings entirely while
        // the raw ones stay in place.
        injectProcessedConfig(scope, descriptors, processedConfigurationSettings);
        return scope;
    }

    private void injectRawConfig(final Services.Builder scope)
    {
        // A configuration may implement several of the interfaces below, so each check is
        // independent and it can be bound under more than one type.
        scope.set(SecureConfiguration.class, conf);
        // for convenience also bind most concrete configuration and its declared SecureConfiguration extensions
        if (conf instanceof RemoteConfiguration)
        {
            scope.set(RemoteConfiguration.class, (RemoteConfiguration)conf);
        }
        if (conf instanceof EtcdConfiguration)
        {
            scope.set(EtcdConfiguration.class, (EtcdConfiguration)conf);
        }
        if (conf instanceof OCIConfiguration)
        {
            scope.set(OCIConfiguration.class, (OCIConfiguration)conf);
        }
        if (conf instanceof LocalConfiguration)
        {
            scope.set(LocalConfiguration.class, (LocalConfiguration)conf);
        }
        // also so that it's easy to get back everything there is
        scope.set(ConfigurationSettings.class, this);
    }

    private void processAndInjectConfig(final Services.Builder scope)
    {
        final Instances singletonsScope = scope.services().types().singletons();
        final InstanceProvider<ConfigurationSetting> settings = singletonsScope.select(TypeQualifier.any(ConfigurationSetting.class));
        // Counting the provider's members is done only to choose between the warning and the loop;
        // the loop itself reads qualifiedInstances, not this provider.
        if (Iterables.size(settings) == 0)
        {
            // no discoverable ConfigurationSettings
            if (log != null)
                log.warning("No disoverable ConfigurationSettings found");
        }
        else
        {
            // Every discoverable named ConfigurationSetting gets a matching value that is used in
            // scope injection operations if the incoming configuration supplied a value for the
            // setting, otherwise we fall back to the default value
            final Iterable<Instances.QualifiedInstance<ConfigurationSetting>> configurationSettings = singletonsScope.qualifiedInstances(ConfigurationSetting.class);
            for (final Instances.QualifiedInstance<ConfigurationSetting> match: configurationSettings)
            {
                final String name = match.qualifier().name();
                // Unnamed settings are skipped because the binding key is the name, and the
                // configuration lookup needs it too.
                if (name != null)
                {
                    final ConfigurationSetting setting = match.get();
                    final TextOrTextSecret textOrTextSecret = conf.getTextOrTextSecret(name);
                    // A missing key falls back to the default; a present key that fails conversion
                    // (for example a bad duration) yields null and is not bound, rather than
                    // falling back to the default.
                    final Object value = textOrTextSecret == null ? setting.defaultValue() : ConfigurationSettingsUtils.valueOf(log, name, setting, textOrTextSecret);
                    if (value != null)
                    {
                        logInjection(name, setting, value);
                        // secret values are bound as TextSecret, all others by their runtime class
                        final TypeQualifier<?> service = TypeQualifier.named(getUpCastClass(value), name);
                        scope.set(service, value);
                    }
                }
            }
        }
    }

    private void injectProcessedConfig(
            final Services.Builder scope,
            final List<ProcessedConfigurationSettingDescriptor> descriptors,
            final Map<String, Object> processedConfigurationSettings)
    {
        // Either input being null is treated as nothing to inject, not as an error.
        if (descriptors == null || processedConfigurationSettings == null)
        {
            return;
        }
        for (final ProcessedConfigurationSettingDescriptor descriptor : descriptors)
        {
            // Use preserved descriptors as the authoritative qualifier source.
            final Object value = processedConfigurationSettings.get(descriptor.name());
            if (value != null)
            {
                // Only names that have a descriptor are bound; map entries without one are
                // ignored.
                scope.set(descriptor.qualifier(), value);
            }
        }
    }

    private Class<?> getUpCastClass(final Object value)
    {
        // Any TextSecret implementation is bound under TextSecret.class so consumers can ask for
        // the interface rather than a concrete subclass.
        if (value instanceof TextSecret)
        {
            return TextSecret.class;
        }
        return value.getClass();
    }

    private void logInjection(final String name, final ConfigurationSetting setting, final Object value)
    {
        if (log != null)
        {
            log.fine("Injecting setting: "+name+" = "+ConfigurationSettingsUtils.displayValueForLog(name, setting, value));
        }
    }

    /**
    * Create an over ridden configuration
    * @param overrides the configuration settings that over ride this one
    * @return the new configuration settings
    */
    public ConfigurationSettings override(
        final SecureConfiguration overrides)
    {
        // The overrides are added after the current configuration, so keys present in both are
        // expected to resolve to the override value.
        final SecureConfiguration overidden = ConfigurationMap.builder().add(conf).add(overrides).build();
        return new ConfigurationSettings(log, overidden);
    }

    /**
    * Injects the given configuration into the source Services.Builder.
    * @param serviceBuilder the source service builder which gets modified
    * @param configuration the configuration to bind into the service builder
    * @return the Services.Builder that represents a service scope
    */
    public static Services.Builder inject(Services.Builder serviceBuilder, SecureConfiguration configuration) {
        final ConfigurationSettings cs = new ConfigurationSettings(FallbackLog.log(), configuration);
        // This binding is made again by inject() below, with the same value.
        serviceBuilder.set(SecureConfiguration.class, configuration);
        final Services.Builder configInjected = cs.inject(serviceBuilder);
        return configInjected;
    }
}
