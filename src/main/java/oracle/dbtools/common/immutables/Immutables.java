package oracle.dbtools.common.immutables;

/**
 * Makes collections that cannot be changed.
 */
public final class Immutables {

    private Immutables() {
    }

    /**
     * @return the maker of lists
     */
    public static Lists lists() {
        // Each call gives the same shared instance.
        return Lists.INSTANCE;
    }

    /**
     * @return the maker of maps
     */
    public static Maps maps() {
        return Maps.INSTANCE;
    }

    /**
     * @return the maker of multi maps
     */
    public static MultiMaps multiMaps() {
        return MultiMaps.INSTANCE;
    }
}
