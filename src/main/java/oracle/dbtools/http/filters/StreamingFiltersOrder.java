/*
 * Priority values for the streaming filters, counting down one step at a time from
 * Integer.MAX_VALUE, with FORCE_HTTPS highest and HOST_HEADER lowest.
 */
package oracle.dbtools.http.filters;

public interface StreamingFiltersOrder {
    /**
     * Integer.MAX_VALUE is the largest int, so no priority here can exceed FORCE_HTTPS and none of
     * the subtractions overflow.
     */
    public static final int FORCE_HTTPS = Integer.MAX_VALUE;
    public static final int ERROR_HANDLING = Integer.MAX_VALUE - 1;
    public static final int EXTERNAL_ACCESS_VALIDATION_HANDLING = Integer.MAX_VALUE - 2;
    public static final int ABSOLUTE_LOCATION_HANDLING = Integer.MAX_VALUE - 3;
    public static final int BROWSER_SECURITY_RESPONSE_HANDLING = Integer.MAX_VALUE - 4;
    public static final int CORS_RESPONSE_HANDLING = Integer.MAX_VALUE - 5;
    public static final int SERVICE_WORKER_ALLOWED_RESPONSE_HANDLING = Integer.MAX_VALUE - 6;
    public static final int APEX_SESSION_REWRITE = Integer.MAX_VALUE - 7;
    public static final int EXTERNAL_SESSION_HANDLING = Integer.MAX_VALUE - 8;
    public static final int FORWARDING_FAILED = Integer.MAX_VALUE - 9;
    public static final int HOST_HEADER = Integer.MAX_VALUE - 10;
}
