/*
 * Stand-in for the Oracle JDBC driver's driver-level OracleConnection type; every stand-in
 * connection (PhysicalConnection and pooled connections) is one.
 */
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.internal.OracleConnection {
}
