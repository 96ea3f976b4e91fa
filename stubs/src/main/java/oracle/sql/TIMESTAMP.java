/*
 * Stand-in for the Oracle JDBC driver's TIMESTAMP: a date and time without time zone. The code only
 * asks whether a value is one; the stand-in's result sets give java.sql.Timestamp values instead.
 */
package oracle.sql;

public class TIMESTAMP extends Datum {
}
