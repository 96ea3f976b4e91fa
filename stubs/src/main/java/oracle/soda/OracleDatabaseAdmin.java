/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

import java.util.List;

public interface OracleDatabaseAdmin {

    List<String> getCollectionNames() throws OracleException;

    List<String> getCollectionNames(int limit) throws OracleException;

    List<String> getCollectionNames(int limit, int skip) throws OracleException;
}
