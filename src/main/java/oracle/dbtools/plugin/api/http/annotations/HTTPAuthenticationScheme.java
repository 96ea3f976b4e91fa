package oracle.dbtools.plugin.api.http.annotations;

/**
 * The HTTP authentication schemes a route accepts.
 */
public enum HTTPAuthenticationScheme {
    /** Any scheme, or none */
    ANY,
    /** HTTP Basic authentication */
    BASIC,
    /** Bearer tokens */
    BEARER;

    /**
     * The scheme named by an {@code Authorization} header
     * @param scheme the scheme name, in any case
     * @return the matching scheme, or {@link #ANY} for a scheme that is not listed
     */
    public static HTTPAuthenticationScheme value(String scheme) {
        // Case is ignored, so "Bearer" gives BEARER; a null or unlisted name falls through to ANY.
        for (HTTPAuthenticationScheme candidate : values()) {
            if (candidate.name().equalsIgnoreCase(scheme)) {
                return candidate;
            }
        }
        return ANY;
    }
}
