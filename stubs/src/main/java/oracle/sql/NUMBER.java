/*
 * Stand-in for the Oracle JDBC driver's NUMBER: a decimal number, or positive or negative
 * infinity. Its bytes are the UTF-8 text of the value ("Inf", "-Inf" for the infinities).
 */
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class NUMBER extends Datum {
    private static final String INF = "Inf";
    private static final String NEG_INF = "-Inf";

    public NUMBER(BigDecimal value) {
        super(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A number from a double; the infinities are kept, NaN is refused. */
    public NUMBER(double value) {
        super(text(value).getBytes(StandardCharsets.UTF_8));
    }

    private static String text(double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("NaN is not a NUMBER");
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? INF : NEG_INF;
        }
        return BigDecimal.valueOf(value).toString();
    }

    public boolean isInf() {
        return INF.equals(stringValue());
    }

    public boolean isNegInf() {
        return NEG_INF.equals(stringValue());
    }

    private BigDecimal bigDecimalValue() {
        if (isInf() || isNegInf()) {
            throw new ArithmeticException("infinite NUMBER");
        }
        return new BigDecimal(stringValue());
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
        if (isInf()) {
            return Double.POSITIVE_INFINITY;
        }
        return isNegInf() ? Double.NEGATIVE_INFINITY : bigDecimalValue();
    }
}
