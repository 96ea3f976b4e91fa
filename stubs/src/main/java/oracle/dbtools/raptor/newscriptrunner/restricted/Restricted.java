/*
 * Stand-in for the SQL command-line tool's command restriction levels. A command that reaches the
 * file system, the operating system or another database (HOST, SPOOL, @file, START, SAVE, GET, EDIT,
 * STORE, CONNECT, DISCONNECT) is R4_ABORT_SCRIPT: a context restricted to R4_ABORT_SCRIPT refuses it
 * and ends the script. Other commands are NONE.
 */
package oracle.dbtools.raptor.newscriptrunner.restricted;

public final class Restricted {

    public enum Level {
        NONE, R4_ABORT_SCRIPT
    }

    private Restricted() {
    }
}
