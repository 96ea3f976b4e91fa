/*
 * Stand-in for the SQL command-line tool's data-type library: how a data type's values are written
 * in JSON (a string, a number, a boolean, or JSON text taken as it is).
 */
package oracle.dbtools.raptor.datatypes;

public enum EncodeAs {
    STRING, NUMBER, BOOLEAN, JSON
}
