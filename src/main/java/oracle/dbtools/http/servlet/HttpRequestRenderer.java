/*
 * Formats a request as log text: the method and full URL, with any query, on the first line, then
 * one line for each header value.
 */
package oracle.dbtools.http.servlet;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders a request as text for logs: its request line followed by its headers.
 */
final class HttpRequestRenderer {
    /**
     * Single shared instance, since the renderer holds no state.
     */
    private static final HttpRequestRenderer DECORATED = new HttpRequestRenderer();

    private HttpRequestRenderer() {
    }

    static HttpRequestRenderer decorated() {
        return DECORATED;
    }

    String render(final HttpServletRequest request) {
        StringBuilder text = new StringBuilder();
        text.append(request.getMethod()).append(' ').append(request.getRequestURL());
        if (request.getQueryString() != null) {
            text.append('?').append(request.getQueryString());
        }
        for (String name : Collections.list(request.getHeaderNames())) {
            // Each value of a repeated header gets its own "name: value" line, so a request with
            // two Accept headers yields two lines.
            for (String value : Collections.list(request.getHeaders(name))) {
                text.append('\n').append(name).append(": ").append(value);
            }
        }
        return text.toString();
    }
}
