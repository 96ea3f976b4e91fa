/*
 * Stand-in for the Oracle JDBC driver's TIMESTAMPTZ: a date and time with its time zone offset.
 * Its bytes are the UTF-8 ISO-8601 text of the OffsetDateTime.
 */
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;

public class TIMESTAMPTZ extends Datum {

    public TIMESTAMPTZ(OffsetDateTime value) {
        super(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isConvertibleTo(Class<?> type) {
        return type == String.class;
    }

    @Override
    public String stringValue() {
        return new String(shareBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public OffsetDateTime toJdbc() {
        return OffsetDateTime.parse(stringValue());
    }
}
