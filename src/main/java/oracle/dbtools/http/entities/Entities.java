package oracle.dbtools.http.entities;

/**
 * Makes entity headers.
 */
public final class Entities {
    private Entities() {
    }

    /**
     * @return a builder of headers
     */
    public static EntityHeaders.Builder headers() {
        return new EntityHeaders.Builder();
    }

    /**
     * @param pairs header names and values, alternating
     * @return the headers
     */
    public static EntityHeaders headers(final String... pairs) {
        EntityHeaders.Builder headers = headers();
        // Pairs are read two at a time; an unpaired last name is ignored, so ("A", "1", "B") gives
        // only A: 1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            headers.add(pairs[i], pairs[i + 1]);
        }
        return headers.build();
    }
}
