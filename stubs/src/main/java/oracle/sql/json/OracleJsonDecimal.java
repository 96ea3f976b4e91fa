/*
 * Stand-in for the database driver's JSON decimal number (see OracleJsonValue).
 */
package oracle.sql.json;

import oracle.sql.NUMBER;

/**
 * A decimal number. The target type remembers the type it was written from (int, long,
 * decimal); a number read from JSON text that is not a whole number has none.
 */
public interface OracleJsonDecimal extends OracleJsonNumber {

    enum TargetType { INT, LONG, DECIMAL }

    TargetType getTargetType();

    NUMBER getNUMBER();
}
