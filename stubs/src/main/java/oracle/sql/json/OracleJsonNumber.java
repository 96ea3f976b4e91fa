/*
 * Stand-in for the database driver's JSON number (see OracleJsonValue).
 */
package oracle.sql.json;

import java.math.BigDecimal;

public interface OracleJsonNumber extends OracleJsonValue {

    int intValue();

    long longValue();

    double doubleValue();

    BigDecimal bigDecimalValue();
}
