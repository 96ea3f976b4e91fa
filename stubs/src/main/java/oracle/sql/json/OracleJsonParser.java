/*
 * Stand-in for the database driver's JSON event parser (see OracleJsonValue).
 */
package oracle.sql.json;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * Reads a JSON value as a stream of events.
 */
public interface OracleJsonParser extends Closeable {

    enum Event {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, KEY_NAME,
        VALUE_STRING, VALUE_DECIMAL, VALUE_DOUBLE, VALUE_FLOAT, VALUE_TRUE, VALUE_FALSE, VALUE_NULL,
        VALUE_BINARY, VALUE_DATE, VALUE_TIMESTAMP, VALUE_TIMESTAMPTZ, VALUE_INTERVALDS,
        VALUE_INTERVALYM, VALUE_VECTOR
    }

    boolean hasNext();

    Event next();

    /**
     * The key of KEY_NAME, or the text of a scalar value.
     */
    String getString();

    int getInt();

    long getLong();

    double getDouble();

    BigDecimal getBigDecimal();

    LocalDateTime getLocalDateTime();

    OffsetDateTime getOffsetDateTime();

    /**
     * The current value; at START_OBJECT or START_ARRAY the whole container, and the parser moves
     * past it.
     */
    OracleJsonValue getValue();

    void skipArray();

    void skipObject();

    @Override
    void close();
}
