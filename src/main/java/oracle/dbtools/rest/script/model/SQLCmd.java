package oracle.dbtools.rest.script.model;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * A command of a request, as the script parser split it out, and its number within the request.
 */
public interface SQLCmd {
    /**
     * The parsed command, as the script parser produced it.
     */
    ISQLCommand getSQLCommand();

    /**
     * @return the number of the command within its request, counted from 1
     */
    int getStmtCount();
}
