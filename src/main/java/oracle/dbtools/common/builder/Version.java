package oracle.dbtools.common.builder;

/**
 * How many times the state given to {@link BuilderBase#newInstance(Object, Version)} was
 * modified by the builder.
 */
public final class Version {

    private final int modifications;

    private Version(final int modifications) {
        this.modifications = modifications;
    }

    /**
     * Package-private, so only the builder base makes versions.
     */
    static Version of(final int modifications) {
        return new Version(modifications);
    }

    @Override
    public String toString() {
        // The modification count as text, e.g. "3".
        return Integer.toString(modifications);
    }
}
