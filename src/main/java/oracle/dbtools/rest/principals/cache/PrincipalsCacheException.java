package oracle.dbtools.rest.principals.cache;

/**
 * Why the principal of a bearer token could not be loaded: the client's approval is no longer
 * valid, or the server metadata is being installed, upgraded, validated or uninstalled.
 */
public final class PrincipalsCacheException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * This is true for an invalid approval and false for unavailable metadata. Only the two
     * factories construct instances, so isServiceUnavailable is always the negation.
     */
    private final boolean invalidClient;

    private PrincipalsCacheException(final String message, final boolean invalidClient) {
        super(message);
        this.invalidClient = invalidClient;
    }

    public static PrincipalsCacheException invalidClient() {
        return new PrincipalsCacheException("The approval of the client is not valid", true);
    }

    public static PrincipalsCacheException serviceUnavailable() {
        return new PrincipalsCacheException("The server metadata is not available", false);
    }

    public boolean isInvalidClient() {
        return invalidClient;
    }

    public boolean isServiceUnavailable() {
        return !invalidClient;
    }
}
