package oracle.dbtools.http.dispatch.hooks;

/**
 * Priorities for dispatch hooks, counting down from Integer.MAX_VALUE - 1. Going by the constant
 * docs, a larger value runs earlier, so PATH_VALIDATION (MAX - 1) comes before BROWSER_SECURITY
 * (MAX - 11). A new stage has to fit between the existing values, or they have to shift.
 */
public interface DispatchHookOrder {
    /** The path validation hook should be called as early as possible. */
    int PATH_VALIDATION = Integer.MAX_VALUE - 1;
    
    /** After path validation, check 'OPTIONS' methods before any transport
     * validation.
     */
    int OPTIONS_METHOD = Integer.MAX_VALUE - 2;
    
    /** After path validation, ensure content-type is parsable before considering
     * the request's content.
     */
    int CONTENT_TYPE_VALIDATION = Integer.MAX_VALUE - 3;

    /** After content-type is validated, restrict frame options.
     */
    int FRAME_OPTIONS = Integer.MAX_VALUE - 4;
    
    /** After content-type is validated, run just before transport validation.
     */
    int CORS_VALIDATION = Integer.MAX_VALUE - 5;

    /** Before anything is deemed authorized, check transport level matters. */
    int TRANSPORT_VALIDATION = Integer.MAX_VALUE - 6;
    
    /** Before actual request is authorized, check any remote constraints
     * on its potential authorization validation.
     */
    int REMOTE_AUTHORIZATION_CONSTRAINTS = Integer.MAX_VALUE - 7;
    
    /** Before actual request is authorized, check any non-remote constraints
     * on its potential authorization validation.
     */
    int AUTHORIZATION_CONSTRAINTS = Integer.MAX_VALUE - 8;
    
    
    /** Proceed to authorize the request.
     */
    int AUTHORIZATION = Integer.MAX_VALUE - 9;
    
    /** Check any dictated sorting and pagination once services authorized.
     */
    int PAGINATION = Integer.MAX_VALUE - 10;

    /** After everything else, compute CSP nonce and store it in the request when browser
     * security is configured. The response filter consults this attribute to apply the
     * matching policy.
     */
    int BROWSER_SECURITY = Integer.MAX_VALUE - 11;
}
