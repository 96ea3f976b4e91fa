package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Flushes an error response. Writing fails when the client has gone away; that is logged, not
 * thrown, as there is no one left to tell.
 */
class ResponseFlusher {
    private final Log log;
    private final HttpServletRequest request;

    ResponseFlusher(final Log log, final HttpServletRequest request) {
        this.log = log;
        this.request = request;
    }

    /**
     * Flushing commits the response; an IOException is passed to handleIOException and never
     * escapes.
     */
    void flushBuffer(final HttpServletResponse response) {
        try {
            response.flushBuffer();
        } catch (IOException e) {
            handleIOException(response, e);
        }
    }

    void handleIOException(final HttpServletResponse response, final IOException e) {
        // Fine level only, since a client that has gone away is routine.
        log.fine("Could not write the error response for " + request.getMethod() + " " + request.getRequestURI() + ": " + e);
    }
}
