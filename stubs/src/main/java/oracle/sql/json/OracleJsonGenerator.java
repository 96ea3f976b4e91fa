/*
 * Stand-in for the database driver's JSON generator (see OracleJsonValue).
 */
package oracle.sql.json;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;

/**
 * Writes one JSON value, as text or in the binary format.
 */
public interface OracleJsonGenerator extends Closeable {

    OracleJsonGenerator writeStartObject();

    OracleJsonGenerator writeStartArray();

    OracleJsonGenerator writeKey(String key);

    OracleJsonGenerator write(String value);

    OracleJsonGenerator write(int value);

    OracleJsonGenerator write(long value);

    OracleJsonGenerator write(double value);

    OracleJsonGenerator write(boolean value);

    OracleJsonGenerator write(BigDecimal value);

    OracleJsonGenerator write(byte[] value);

    OracleJsonGenerator write(OffsetDateTime value);

    OracleJsonGenerator write(Duration value);

    OracleJsonGenerator write(OracleJsonValue value);

    /**
     * Writes bytes that identify a document (an ObjectId, a UUID).
     */
    OracleJsonGenerator writeId(byte[] value);

    OracleJsonGenerator writeNull();

    OracleJsonGenerator writeEnd();

    @Override
    void close();
}
