/*
 * Stand-in for the Oracle JDBC driver's TIMESTAMPTZ: a date and time with its time zone offset. The
 * code only asks whether a value is one; the stand-in's result sets give OffsetDateTime values instead.
 */
package oracle.sql;

public class TIMESTAMPTZ extends Datum {
}
