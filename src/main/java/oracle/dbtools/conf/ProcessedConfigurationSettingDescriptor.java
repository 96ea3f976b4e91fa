package oracle.dbtools.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.Primitive;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Describes one injectable processed {@link ConfigurationSetting}.
 *
 * <p>The descriptor is the preserved identity of a processed service value at the runtime
 * boundary. It binds together the setting name, the setting descriptor, and the normalized
 * runtime type qualifier currently used for injection.</p>
 */
public record ProcessedConfigurationSettingDescriptor(
        String name,
        ConfigurationSetting setting,
        TypeQualifier<?> qualifier)
{
    /**
     * Creates a descriptor and enforces that all fields are present.
     */
    public ProcessedConfigurationSettingDescriptor
    {
        // All three components are required; a null name means a discovered unnamed setting cannot
        // be described, so callers filter those out first.
        Objects.requireNonNull(name);
        Objects.requireNonNull(setting);
        Objects.requireNonNull(qualifier);
    }

    /**
     * Builds a descriptor from a discovered {@link ConfigurationSetting} provider instance.
     *
     * @param instance qualified discovered setting instance
     * @return descriptor for the discovered setting
     */
    public static ProcessedConfigurationSettingDescriptor from(
            final Instances.QualifiedInstance<ConfigurationSetting> instance)
    {
        // Throws NullPointerException for an unnamed instance, because the canonical constructor
        // rejects a null name.
        return from(instance.qualifier().name(), instance.get());
    }

    /**
     * Builds a descriptor from an explicit setting-name and setting pair.
     *
     * @param name logical setting name
     * @param setting discovered or derived setting descriptor
     * @return descriptor using the setting's declared runtime type
     */
    public static ProcessedConfigurationSettingDescriptor from(
            final String name,
            final ConfigurationSetting setting)
    {
        // The qualifier uses the declared type, not a value's runtime class, so an int setting is
        // keyed by Integer and matches the boxed value that is injected.
        return new ProcessedConfigurationSettingDescriptor(name, setting,
                TypeQualifier.named(normalize(setting.type()), name));
    }

    /**
     * Builds a fallback descriptor from a value when scope-derived descriptors are unavailable.
     *
     * <p>This is not a driver of runtime behavior. It exists as a last-resort inference path for
     * callers that provide only a name and value map.</p>
     *
     * @param name logical setting name
     * @param value processed runtime value
     * @return inferred descriptor
     */
    public static ProcessedConfigurationSettingDescriptor fromValue(
            final String name,
            final Object value)
    {
        // Mirrors the runtime-class rule used when injecting directly: any TextSecret maps to the
        // interface, everything else to its own class.
        final Class<?> type = value instanceof TextSecret ? TextSecret.class : value.getClass();
        return from(name,
                ConfigurationSetting.setting()
                        .type(type)
                        .build());
    }

    /**
     * Infers descriptors from a processed configuration map.
     *
     * <p>This is a fallback only used when preserved descriptors are unavailable.</p>
     *
     * @param processedConfigurationSettings processed values keyed by setting name
     * @return inferred descriptors, or an empty list when no values are present
     */
    public static List<ProcessedConfigurationSettingDescriptor> fromValues(
            final Map<String, Object> processedConfigurationSettings)
    {
        if (processedConfigurationSettings == null || processedConfigurationSettings.isEmpty())
        {
            return List.of();
        }

        final List<ProcessedConfigurationSettingDescriptor> descriptors =
                new ArrayList<>(processedConfigurationSettings.size());
        for (final Map.Entry<String, Object> attribute : processedConfigurationSettings.entrySet())
        {
            // Null values are dropped here because fromValue needs a runtime class to infer a
            // type.
            if (attribute.getValue() == null)
            {
                continue;
            }
            descriptors.add(fromValue(attribute.getKey(), attribute.getValue()));
        }
        // The result is unmodifiable, and an empty or null map gives an empty list rather than
        // null.
        return List.copyOf(descriptors);
    }

    /**
     * Normalizes primitive types to wrapper types so descriptor qualifiers match injected objects.
     */
    private static Class<?> normalize(final Class<?> type)
    {
        final Primitive primitive = Primitive.valueOf(type);
        // Primitive types map to their wrappers, for example int to Integer; reference types are
        // returned unchanged.
        if (primitive.isPrimitive())
        {
            return primitive.wrapperType();
        }
        return type;
    }
}
