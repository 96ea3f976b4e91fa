package oracle.dbtools.http;

import org.eclipse.jetty.http.HttpStatus;

/**
 * HTTP status codes and their reason phrases.
 */
public final class HttpStatusCode {
    private HttpStatusCode() {
    }

    /**
     * 1xx, 204 and 304 responses never carry a body.
     * @param status HTTP status
     * @return true if a response with the status may carry a body
     */
    public static boolean hasBody(final int status) {
        // Negated, because Jetty's helper answers whether a status has no body; 200 gives true,
        // 204 gives false.
        return !HttpStatus.hasNoBody(status);
    }

    /**
     * The reason phrase of a status, e.g. "Not Found" for 404; an unknown status gives its number.
     * @param status HTTP status
     * @return the reason phrase
     */
    public static String message(final int status) {
        return HttpStatus.getMessage(status);
    }
}
