/*
 * Stand-in for the database driver's JSON array (see OracleJsonValue).
 */
package oracle.sql.json;

import java.util.List;

/**
 * A JSON array.
 */
public interface OracleJsonArray extends OracleJsonValue, List<OracleJsonValue> {

    OracleJsonObject getObject(int index);

    boolean add(String value);
}
