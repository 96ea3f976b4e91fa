/*
 * Stand-in for the SQL command-line tool's data-type library (oracle.dbtools.raptor.datatypes):
 * the forms a data value can be asked for: its Java value (DEFAULT), the object a JDBC driver
 * takes (JDBC) or the database-native object (DATUM).
 */
package oracle.dbtools.raptor.datatypes;

public enum ValueType {
    DEFAULT, JDBC, DATUM
}
