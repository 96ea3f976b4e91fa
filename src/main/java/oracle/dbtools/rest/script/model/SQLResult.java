package oracle.dbtools.rest.script.model;

import java.sql.ResultSet;

import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * What running a command gave: the rows of a query, the OUT values of a call, the row counts of
 * DML, or the failure. Closing it releases the statement and cursor that produced it.
 */
public interface SQLResult extends AutoCloseable {
    /**
     * Whether a command ran or failed.
     */
    enum ResultState {
        /**
         * SQLResultImpl reports FAILED whenever it holds a failure, whatever state it was built
         * with.
         */
        SUCCESSFUL, FAILED
    }

    /**
     * Check the state before reading the rows, call values or counts, which may be null.
     */
    ResultState getResultState();

    /**
     * @return the failure of a command that failed, else null
     */
    Throwable getThrowable();

    /**
     * @return the rows of a query, else null
     */
    ResultSet getResultSet();

    /**
     * @return the page of the rows that the request asked for, else null
     */
    PaginationState getPaginationState();

    /**
     * @return the OUT values of a call, else null
     */
    CallResult getCallResult();

    /**
     * @return the row counts of DML, else null
     */
    int[] getDMLResults();

    /**
     * The OUT values of a call.
     */
    interface CallResult {
        /**
         * @param name a bind name
         * @return its value as a data value of its type, null when the call gave none
         */
        DataValue get(String name);
    }
}
