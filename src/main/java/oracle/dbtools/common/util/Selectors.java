package oracle.dbtools.common.util;

/**
 * Common {@link Selector}s.
 */
public final class Selectors {

    private Selectors() {
    }

    /**
     * @return a selector that chooses every value
     */
    public static <T> Selector<T> all() {
        // Chooses every value, null included.
        return value -> Boolean.TRUE;
    }
}
