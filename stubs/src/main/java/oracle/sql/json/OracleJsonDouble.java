/*
 * Stand-in for the database driver's JSON binary double (see OracleJsonValue).
 */
package oracle.sql.json;

public interface OracleJsonDouble extends OracleJsonNumber {
}
