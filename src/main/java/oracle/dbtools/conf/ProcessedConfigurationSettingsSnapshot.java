package oracle.dbtools.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Preserved result of the configuration settings conversion step.
 *
 * <p>The snapshot keeps both sides of the processed {@link ConfigurationSetting}
 * runtime boundary together:</p>
 * <ul>
 * <li>the injectable descriptors that define name, {@link ConfigurationSetting},
 * and scope qualifier for each processed service</li>
 * <li>the resolved values keyed by setting name</li>
 * </ul>
 *
 * <p>Instances are immutable.</p>
 */
public final class ProcessedConfigurationSettingsSnapshot
{
    /**
     * Returns an empty snapshot when neither descriptors nor values are available.
     *
     * @return canonical empty snapshot
     */
    public static ProcessedConfigurationSettingsSnapshot empty()
    {
        return EMPTY;
    }

    /**
     * Creates a snapshot from descriptive metadata and resolved values.
     *
     * @param descriptors descriptors for the injectable processed settings
     * @param values resolved values keyed by setting name
     */
    public ProcessedConfigurationSettingsSnapshot(
            final Map<String, Object> values,
            final List<ProcessedConfigurationSettingDescriptor> descriptors)
    {
        Objects.requireNonNull(values);
        Objects.requireNonNull(descriptors);
        // Values and descriptors are copied so later changes to the caller's collections cannot
        // alter this snapshot.
        this.values = values.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.descriptors = descriptors.isEmpty()
                ? List.of()
                : List.copyOf(descriptors);
        // Bindings are computed once, here, from the copied collections; injectInto only replays
        // them.
        this.bindings = buildBindings(this.descriptors, this.values);
    }

    /**
     * Resolved processed values keyed by setting name.
     */
    private final Map<String, Object> values;

    /**
     * Returns the descriptors for the currently visible injectable processed settings.
     *
     * @return immutable descriptor list
     */
    public List<ProcessedConfigurationSettingDescriptor> descriptors()
    {
        return descriptors;
    }

    /**
     * Builds a new snapshot from descriptive metadata and resolved values.
     *
     * @param descriptors descriptor set to preserve
     * @param processedConfigurationSettings resolved values keyed by setting name
     * @return snapshot carrying both descriptors and values
     */
    public static ProcessedConfigurationSettingsSnapshot from(
            final List<ProcessedConfigurationSettingDescriptor> descriptors,
            final Map<String, Object> processedConfigurationSettings)
    {
        final List<ProcessedConfigurationSettingDescriptor> nonNullDescriptors =
                descriptors == null ? List.of() : descriptors;
        final Map<String, Object> values =
                processedConfigurationSettings == null ? Map.of() : processedConfigurationSettings;
        // Returns the shared empty instance only when both sides are empty; a null input counts as
        // empty.
        if (nonNullDescriptors.isEmpty() && values.isEmpty())
        {
            return empty();
        }
        return new ProcessedConfigurationSettingsSnapshot(values, nonNullDescriptors);
    }

    /**
     * Returns a new snapshot with caller overrides applied.
     *
     * @param processedConfigurationOverrides override values keyed by setting name
     * @param log optional log for override diagnostics
     * @return overridden snapshot
     */
    public ProcessedConfigurationSettingsSnapshot overrideWith(
            final Map<String, Object> processedConfigurationOverrides,
            final Log log)
    {
        if (processedConfigurationOverrides == null || processedConfigurationOverrides.isEmpty())
        {
            return this;
        }

        final List<ProcessedConfigurationSettingDescriptor> mergedDescriptors =
                new ArrayList<>(descriptors);
        final Map<String, Object> mergedValues = new LinkedHashMap<>(values.size()
                + processedConfigurationOverrides.size());
        // First pass keeps the existing order, replacing a value only when the override is
        // non-null; a null override never clears an existing value.
        for (final Map.Entry<String, Object> entry : values.entrySet())
        {
            final String name = entry.getKey();
            final Object overrideValue = processedConfigurationOverrides.get(name);
            if (overrideValue != null)
            {
                mergedValues.put(name, overrideValue);
                logOverride(log, "Overriding setting: ", name, overrideValue);
            }
            else
            {
                mergedValues.put(name, entry.getValue());
            }
        }

        for (final Map.Entry<String, Object> overrideEntry : processedConfigurationOverrides.entrySet())
        {
            final String name = overrideEntry.getKey();
            final Object overrideValue = overrideEntry.getValue();
            // Second pass appends names that are new, after the existing ones; a name with a
            // descriptor but no previous value keeps that descriptor's declared qualifier.
            if (overrideValue != null && !mergedValues.containsKey(name))
            {
                mergedValues.put(name, overrideValue);
                if (!containsDescriptor(mergedDescriptors, name))
                {
                    // Only names without any descriptor get an inferred one, typed from the
                    // override's runtime class.
                    mergedDescriptors.add(ProcessedConfigurationSettingDescriptor.fromValue(name, overrideValue));
                }
                logOverride(log, "Adding schema override setting: ", name, overrideValue);
            }
        }
        return new ProcessedConfigurationSettingsSnapshot(mergedValues, mergedDescriptors);
    }

    private static boolean containsDescriptor(
            final List<ProcessedConfigurationSettingDescriptor> descriptors,
            final String name)
    {
        for (final ProcessedConfigurationSettingDescriptor descriptor : descriptors)
        {
            if (descriptor.name().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ProcessedConfigurationSettingsSnapshot other))
        {
            return false;
        }
        return values.equals(other.values) && descriptors.equals(other.descriptors);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(values, descriptors);
    }

    @Override
    public String toString()
    {
        return "ProcessedConfigurationSettingsSnapshot[descriptorCount=" + descriptors.size() + "]";
    }

    /**
     * Injects the preserved descriptors and values into the supplied service scope builder.
     *
     * @param scope target service scope builder
     */
    void injectInto(final Services.Builder scope)
    {
        // A null scope is ignored rather than rejected.
        if (scope == null)
        {
            return;
        }
        for (final Binding binding : bindings)
        {
            scope.set(binding.qualifier(), binding.value());
        }
    }

    /**
     * Mask shown in place of secret values.
     */
    private static final String SECRET_VALUE_MASK = "********";

    /**
     * Canonical empty snapshot.
     */
    private static final ProcessedConfigurationSettingsSnapshot EMPTY =
            new ProcessedConfigurationSettingsSnapshot(Map.of(), List.of());

    private static List<Binding> buildBindings(
            final List<ProcessedConfigurationSettingDescriptor> descriptors,
            final Map<String, Object> values)
    {
        // With either side empty there is nothing to bind, since a binding needs both a descriptor
        // and a value.
        if (descriptors.isEmpty() || values.isEmpty())
        {
            return List.of();
        }

        final List<Binding> bindings = new ArrayList<>(Math.min(descriptors.size(), values.size()));
        for (final ProcessedConfigurationSettingDescriptor descriptor : descriptors)
        {
            // A value without a descriptor is never bound, and a descriptor without a value is
            // skipped, so bindings follow descriptor order.
            final Object value = values.get(descriptor.name());
            if (value != null)
            {
                bindings.add(new Binding(descriptor.qualifier(), value));
            }
        }
        return List.copyOf(bindings);
    }

    private static void logOverride(final Log log, final String messagePrefix,
            final String name, final Object value)
    {
        if (log != null)
        {
            // Only TextSecret values are masked here; the descriptor's secure flag is not
            // consulted.
            log.fine(messagePrefix + name + " = "
                    + (value instanceof TextSecret ? "********" : value));
        }
    }

    private record Binding(TypeQualifier<?> qualifier, Object value)
    {
    }

    private final List<Binding> bindings;

    private final List<ProcessedConfigurationSettingDescriptor> descriptors;}
