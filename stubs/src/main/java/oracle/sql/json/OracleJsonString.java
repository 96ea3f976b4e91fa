/*
 * Stand-in for the database driver's JSON string (see OracleJsonValue).
 */
package oracle.sql.json;

public interface OracleJsonString extends OracleJsonValue {

    String getString();
}
