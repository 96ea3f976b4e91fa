package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMap}s.
 */
public final class Maps {

    /**
     * The one instance; the constructor is private, so no other exists.
     */
    static final Maps INSTANCE = new Maps();

    private Maps() {
    }

    /**
     * A builder of a map. It is a raw type, so that its types follow from how the map built is
     * used (e.g. a chain {@code builder().add(k, v).build()} passed where a {@code Map<String, ?>}
     * is expected).
     *
     * @return a builder of a map
     */
    @SuppressWarnings("rawtypes")
    public ImmutableMap.Builder builder() {
        // Each call gives a new builder.
        return new ImmutableMap.Builder<>();
    }
}
