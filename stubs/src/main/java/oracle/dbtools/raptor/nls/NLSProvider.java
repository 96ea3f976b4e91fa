/*
 * Stand-in for the SQL command-line tool's NLSProvider: the date and time formats values are shown
 * in, as java.time.format.DateTimeFormatter patterns. The process-wide supplier (setNLSSupplier)
 * decides the provider of each connection; by default a DefaultNLSProvider.
 */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

public abstract class NLSProvider {
    private static volatile INLSSupplier supplier;

    public static void setNLSSupplier(INLSSupplier nlsSupplier) {
        supplier = nlsSupplier;
    }

    /** The provider of a connection, from the supplier when one is set. */
    public static NLSProvider getProvider(Connection connection) {
        INLSSupplier s = supplier;
        NLSProvider provider = s == null ? null : s.getNLSProvider(connection);
        return provider != null ? provider : new DefaultNLSProvider(connection);
    }

    public abstract String getDateFormat(FormatType formatType);

    public abstract String getTimeStampFormat(FormatType formatType);

    public abstract String getTimeStampWithLocalTimeZoneFormat(FormatType formatType);

    public abstract String getTimeStampWithTimeZoneFormat(FormatType formatType);
}
