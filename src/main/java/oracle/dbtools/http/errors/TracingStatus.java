package oracle.dbtools.http.errors;

/**
 * Whether error responses show diagnostic detail (stack trace and request log).
 */
public enum TracingStatus {
    ENABLED, DISABLED;

    /**
     * @param enabled the {@code debug.printDebugToScreen} setting
     * @return ENABLED when true
     */
    public static TracingStatus of(final boolean enabled) {
        // False gives DISABLED, so detail is shown only when the setting is true.
        return enabled ? ENABLED : DISABLED;
    }
}
