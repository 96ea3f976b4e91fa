/*
 * Stand-in for the data modeler's web library helpers (oracle.dbtools.crest): the content types
 * its pages answer with, and the logging of a failure.
 */
package oracle.dbtools.crest.servlets;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DMWUtil {
    public static final String CT_JSON_UTF8 = "application/json; charset=UTF-8";
    public static final String CT_TEXT = "text/plain; charset=UTF-8";

    private DMWUtil() {
    }

    /** Logs a failure of the named operation. */
    public static void logError(Logger log, String operation, Exception e) {
        log.log(Level.SEVERE, operation + ": " + e.getMessage(), e);
    }
}
