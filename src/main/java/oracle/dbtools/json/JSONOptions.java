package oracle.dbtools.json;

/**
 * Options of {@link JSONBuilder} rendering.
 */
public final class JSONOptions {

    /** The default options: compact JSON text */
    public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions();

    /**
     * The constructor is private, so DEFAULT_JSON_OPTIONS is the only instance.
     */
    private JSONOptions() {
    }
}
