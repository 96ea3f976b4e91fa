package oracle.dbtools.core.feature.flags;

/**
 * A feature that is off unless the system property {@code <group>.<name>} is {@code true}.
 */
public final class FeatureFlag {

    private final String property;

    private FeatureFlag(final String property) {
        this.property = property;
    }

    /**
     * @param group the group of the feature, e.g. the tool it belongs to
     * @param name  the name of the feature
     * @return the flag
     */
    public static FeatureFlag of(final String group, final String name) {
        return new FeatureFlag(group + "." + name);
    }

    /**
     * @return true when the feature is turned on
     */
    public boolean isEnabled() {
        return Boolean.getBoolean(property);
    }
}
