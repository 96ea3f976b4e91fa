/*
 * Stand-in for the SQL command-line tool's DefaultNLSProvider: fixed formats. PREFERRED shows a
 * date as 01-MAY-24 and a timestamp as 01-MAY-24 10.00.00.000000000 AM (with the offset for time
 * zone types); GENERIC is ISO-8601 (2024-05-01T10:00:00, with the offset for time zone types).
 */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

public class DefaultNLSProvider extends NLSProvider {
    /** The formats are the same for every connection. */
    public DefaultNLSProvider(Connection connection) {
        // fixed formats
    }

    @Override
    public String getDateFormat(FormatType formatType) {
        return formatType == FormatType.GENERIC ? "yyyy-MM-dd'T'HH:mm:ss" : "dd-MMM-yy";
    }

    @Override
    public String getTimeStampFormat(FormatType formatType) {
        return formatType == FormatType.GENERIC ? "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS" : "dd-MMM-yy hh.mm.ss.SSSSSSSSS a";
    }

    @Override
    public String getTimeStampWithLocalTimeZoneFormat(FormatType formatType) {
        return getTimeStampFormat(formatType);
    }

    @Override
    public String getTimeStampWithTimeZoneFormat(FormatType formatType) {
        return formatType == FormatType.GENERIC ? "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSXXX"
                : "dd-MMM-yy hh.mm.ss.SSSSSSSSS a XXX";
    }
}
