/*
 * Stand-in for the SQL command-line tool's NLS format kinds: the session's preferred display
 * format, or a generic (ISO-8601) one.
 */
package oracle.dbtools.raptor.nls;

public enum FormatType {
    PREFERRED, GENERIC
}
