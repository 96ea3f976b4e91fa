/*
 * Stand-in for the Oracle JDBC driver's NUMBER: a decimal number. The driver's NUMBER may also be
 * an infinity; the stand-in's are made from BigDecimal values, so they never are. Its bytes are the
 * UTF-8 text of the value.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class NUMBER extends Datum {

    public NUMBER(BigDecimal value) {
        // Text bytes, unlike the driver's internal Oracle number format.
        super(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** False: a NUMBER made from a BigDecimal is finite. */
    public boolean isInf() {
        return false;
    }

    /** False: a NUMBER made from a BigDecimal is finite. */
    public boolean isNegInf() {
        return false;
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
    public Object toJdbc() {
        return new BigDecimal(stringValue());
    }
}
