/*
 * Part of the stand-in for the Oracle JDBC driver: gives H2's errors the database error codes the
 * code reads (ORA-nnnnn): refused login 1017, unknown table or view 942, unknown column 904,
 * unique key violated 1, NULL into NOT NULL 1400, value too large 12899, parent key missing 2291,
 * child rows exist 2292, statement canceled 1013, unknown function 904. The message is prefixed
 * with "ORA-nnnnn: ", the SQL state and the kind of a constraint violation are kept, and H2's
 * exception is kept as suppressed (not as the cause, so the translated error is the root cause).
 * Other errors pass unchanged.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Map;

public final class OracleErrors {
    private static final Map<Integer, Integer> CODES = Map.ofEntries(Map.entry(28000, 1017), Map.entry(42102, 942),
            Map.entry(42103, 942), Map.entry(42104, 942), Map.entry(42122, 904), Map.entry(90022, 904),
            Map.entry(23505, 1), Map.entry(23502, 1400), Map.entry(22001, 12899), Map.entry(23506, 2291),
            Map.entry(23503, 2292), Map.entry(57014, 1013));

    private OracleErrors() {
    }

    public static SQLException translate(SQLException e) {
        Integer code = CODES.get(e.getErrorCode());
        if (code == null || (e.getMessage() != null && e.getMessage().startsWith("ORA-"))) {
            return e;
        }
        String message = String.format("ORA-%05d: %s", code, e.getMessage());
        SQLException translated = e instanceof SQLIntegrityConstraintViolationException
                ? new SQLIntegrityConstraintViolationException(message, e.getSQLState(), code)
                : new SQLException(message, e.getSQLState(), code);
        translated.setStackTrace(e.getStackTrace());
        translated.addSuppressed(e);
        return translated;
    }

    /** Calls a method on H2's object; an SQLException it throws comes back translated. */
    static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException ? translate((SQLException) e.getCause()) : e.getCause();
        }
    }
}
