/*
 * Stand-in for the SQL command-line tool's registry of export formats: "csv" and "delimited"
 * (DelimitedFormatter), "json" (JSONFormatter), "insert" (InsertFormatter). A new formatter is
 * made for each call; any other format fails.
 */
package oracle.dbtools.raptor.format;

import java.util.Locale;

public final class FormatRegistry {

    private FormatRegistry() {
    }

    /** The formatter of the format; IllegalArgumentException for a format there is none for. */
    public static IResultFormatter getFormatter(String format) {
        switch (format == null ? "" : format.toLowerCase(Locale.ROOT)) {
        case "csv":
            return new DelimitedFormatter("csv", "text/csv", ",");
        case "delimited":
            return new DelimitedFormatter("dsv", "text/plain", ",");
        case "json":
            return new JSONFormatter();
        case "insert":
            return new InsertFormatter();
        default:
            throw new IllegalArgumentException("No formatter for the format " + format);
        }
    }
}
