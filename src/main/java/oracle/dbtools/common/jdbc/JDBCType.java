package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

/**
 * The Java type that values of a database data type are bound and read as.
 */
public final class JDBCType {
    /**
     * Keys are upper case base names with no size or qualifier. javaType reduces a name to that
     * form before the lookup.
     */
    private static final Map<String, Class<?>> TYPES = Map.ofEntries(
            Map.entry("VARCHAR2", String.class),
            Map.entry("NVARCHAR2", String.class),
            Map.entry("VARCHAR", String.class),
            Map.entry("CHAR", String.class),
            Map.entry("NCHAR", String.class),
            Map.entry("LONG", String.class),
            Map.entry("ROWID", String.class),
            Map.entry("UROWID", String.class),
            Map.entry("NUMBER", BigDecimal.class),
            Map.entry("FLOAT", BigDecimal.class),
            Map.entry("INTEGER", BigDecimal.class),
            Map.entry("DECIMAL", BigDecimal.class),
            Map.entry("BINARY_FLOAT", BigDecimal.class),
            Map.entry("BINARY_DOUBLE", BigDecimal.class),
            Map.entry("DATE", Timestamp.class),
            Map.entry("TIMESTAMP", Timestamp.class),
            Map.entry("CLOB", Reader.class),
            Map.entry("NCLOB", Reader.class),
            Map.entry("BLOB", InputStream.class),
            Map.entry("RAW", byte[].class),
            Map.entry("BOOLEAN", Boolean.class));

    private JDBCType() {
    }

    /**
     * The Java type of a data type name, such as {@code VARCHAR2}, {@code NUMBER(10,2)} or
     * {@code TIMESTAMP(6) WITH TIME ZONE}
     * @param dataType the data type name
     * @return the Java type, null for a data type with no plain Java type
     */
    public static Class<?> javaType(final String dataType) {
        // Checked first, because trim below would throw on null.
        if (dataType == null) {
            return null;
        }
        // Locale.ROOT keeps the casing the same in every locale; for example, "integer" still
        // becomes INTEGER under a Turkish locale.
        String base = dataType.trim().toUpperCase(Locale.ROOT);
        // The base name ends at the first '(' or space. "NUMBER(10,2)" gives NUMBER and
        // "TIMESTAMP(6) WITH TIME ZONE" gives TIMESTAMP, but "DOUBLE PRECISION" gives DOUBLE,
        // which has no entry, so the result is null.
        final int end = indexOfAny(base, "( ");
        if (end > 0) {
            base = base.substring(0, end);
        }
        return TYPES.get(base);
    }

    private static int indexOfAny(final String text, final String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
