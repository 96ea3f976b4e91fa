/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

import java.io.Closeable;

/**
 * The documents an operation found.
 */
public interface OracleCursor extends Closeable {

    boolean hasNext() throws OracleException;

    /**
     * The next document; null at the end.
     */
    OracleDocument next() throws OracleException;
}
