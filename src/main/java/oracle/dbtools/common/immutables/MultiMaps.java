package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMultiMap}s.
 */
public final class MultiMaps {

    static final MultiMaps INSTANCE = new MultiMaps();

    private MultiMaps() {
    }

    /**
     * @return a builder of a multi map
     */
    public <K, V> ImmutableMultiMap.Builder<K, V> builder() {
        return new ImmutableMultiMap.Builder<>();
    }

    /**
     * @param map a multi map with text keys
     * @return the same entries, with keys compared regardless of case (values of keys that differ
     *         only in case are joined)
     */
    public <V> ImmutableMultiMap<String, V> caseInsensitive(final ImmutableMultiMap<String, V> map) {
        return ImmutableMultiMap.caseInsensitive(map);
    }

    /**
     * @param pairs keys each followed by a value
     * @return a multi map of the pairs
     * @throws IllegalArgumentException when a key has no value
     */
    public ImmutableMultiMap<String, String> multiMap(final CharSequence... pairs) {
        // An odd count means the last key has no value, so it is rejected before anything is
        // added. No pairs give an empty multi map.
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("Each key needs a value");
        }
        final ImmutableMultiMap.Builder<String, String> builder = builder();
        for (int i = 0; i < pairs.length; i += 2) {
            // A null key becomes the text "null", but a null value stays null.
            builder.add(String.valueOf(pairs[i]), pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return builder.build();
    }
}
