package oracle.dbtools.http.errors;

import oracle.dbtools.common.logging.LogPipe;

/**
 * Logs the error of a failed request: server errors as severe, client errors at fine level only.
 */
public class ErrorLogger {
    private static final ServletResponseExceptionMapper MAPPER = new ServletResponseExceptionMapper();

    private final LogPipe log;

    public ErrorLogger(final LogPipe log) {
        this.log = log;
    }

    /**
     * @param context the request that failed
     * @param error what failed
     */
    public void log(final RequestTracingContext context, final Throwable error) {
        // Mapping gives a status and kind even for exceptions that are not
        // ServletResponseException.
        ServletResponseException mapped = MAPPER.mapError(error);
        String message = context + " failed with status " + mapped.statusCode() + ": " + error;
        // Message and stack trace go to the same level, so client errors stay out of the severe
        // log.
        if (mapped.kind() == ServletResponseException.SERVER_ERROR) {
            log.severe(message);
            log.severe(error);
        } else {
            log.fine(message);
            log.fine(error);
        }
    }
}
