/*
 * Stand-in for the document store library (see OracleDatabaseImpl): the outcome of a write.
 */
package oracle.soda.rdbms.impl;

public class WriteResult {

    private final long successful;

    WriteResult(long successful) {
        this.successful = successful;
    }

    public long getSuccessfulCount() {
        return successful;
    }
}
