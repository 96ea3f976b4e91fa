/*
 * Stand-in for the SQL command-line tool's data-type utilities: brings a type name into the form
 * the data-type library looks types up by: upper case, single spaces, the length/precision part
 * dropped ("timestamp(6)  with time zone" becomes "TIMESTAMP WITH TIME ZONE").
 */
package oracle.dbtools.raptor.utils;

import java.util.Locale;

public final class DataTypesUtil {

    private DataTypesUtil() {
    }

    public static String reformatDataTypeString(String dataType) {
        if (dataType == null) {
            return null;
        }
        return dataType.replaceAll("\\([^)]*\\)", " ").trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }
}
