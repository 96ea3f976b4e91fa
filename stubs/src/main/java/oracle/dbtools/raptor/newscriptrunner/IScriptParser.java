/*
 * Stand-in for the SQL command-line tool's script parser interface: hands out a script's commands
 * one by one.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;

public interface IScriptParser {

    /** The next command, or null at the end of the script. */
    ISQLCommand next() throws IOException;
}
