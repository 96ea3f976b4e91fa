package oracle.dbtools.rest.par.cache;

/**
 * The state of a pre-authenticated request could not be loaded: the server metadata is being
 * installed, upgraded, validated or uninstalled.
 */
public final class PARCacheException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private PARCacheException(final String message) {
        super(message);
    }

    /**
     * Every instance carries the same message; the constructor is private, so this factory is the
     * only way to make one.
     */
    public static PARCacheException serviceUnavailable() {
        return new PARCacheException("The server metadata is not available");
    }
}
