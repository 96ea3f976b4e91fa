/*
 * Stand-in for the database driver's JSON timestamp with time zone (see OracleJsonValue).
 */
package oracle.sql.json;

import java.time.OffsetDateTime;

public interface OracleJsonTimestampTZ extends OracleJsonValue {

    OffsetDateTime getOffsetDateTime();
}
