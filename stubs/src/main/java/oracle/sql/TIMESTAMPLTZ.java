/*
 * Stand-in for the Oracle JDBC driver's TIMESTAMPLTZ: a date and time in the session's time zone. The
 * code only asks whether a value is one; the stand-in's result sets give java.sql.Timestamp values instead.
 */
package oracle.sql;

public class TIMESTAMPLTZ extends Datum {
}
