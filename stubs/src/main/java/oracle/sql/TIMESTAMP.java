/*
 * Stand-in for the Oracle JDBC driver's TIMESTAMP: a date and time without time zone. Its bytes are the
 * UTF-8 text of the java.sql.Timestamp.
 */
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

public class TIMESTAMP extends Datum {

    public TIMESTAMP(Timestamp value) {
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
    public Timestamp toJdbc() {
        return Timestamp.valueOf(stringValue());
    }
}
