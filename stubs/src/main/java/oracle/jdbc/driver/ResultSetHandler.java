/*
 * Part of the stand-in for the Oracle JDBC driver: result sets of the stand-in statements. A
 * proxy over H2's result set that reports the statement that made it, gives Oracle metadata
 * (JSON columns), reads VECTOR values from their text form, hands out NUMBER values as the
 * database's driver does (see number) and wraps the nested result sets of CURSOR columns likewise;
 * every other call goes to H2.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import oracle.jdbc.OracleResultSetMetaData;
import oracle.sql.VECTOR;

final class ResultSetHandler implements InvocationHandler {
    private final Object target;
    private final Statement statement;

    private ResultSetHandler(Object target, Statement statement) {
        this.target = target;
        this.statement = statement;
    }

    static ResultSet wrap(ResultSet rs, Statement statement) {
        return (ResultSet) Proxy.newProxyInstance(ResultSetHandler.class.getClassLoader(),
                new Class<?>[] { ResultSet.class }, new ResultSetHandler(rs, statement));
    }

    private static OracleResultSetMetaData metadata(ResultSetMetaData md) {
        return (OracleResultSetMetaData) Proxy.newProxyInstance(ResultSetHandler.class.getClassLoader(),
                new Class<?>[] { OracleResultSetMetaData.class }, new ResultSetHandler(md, null));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "getStatement":
            return statement;
        case "getMetaData":
            return metadata(((ResultSet) target).getMetaData());
        case "isColumnJSON":
            return "JSON".equalsIgnoreCase(((ResultSetMetaData) target).getColumnTypeName((Integer) args[0]));
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(self) ? self : method.invoke(target, args);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(self) || (Boolean) method.invoke(target, args);
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "getObject":
            if (args.length == 2 && args[1] == VECTOR.class) {
                ResultSet rs = (ResultSet) target;
                String text = args[0] instanceof Integer ? rs.getString((Integer) args[0]) : rs.getString((String) args[0]);
                return text == null ? null : VECTOR.fromText(text);
            }
            break;
        case "getString":
            String number = numberText(target, method, args);
            if (number != null) {
                return number;
            }
            break;
        default:
            break;
        }
        Object result = OracleErrors.invoke(target, method, args);
        return result instanceof ResultSet && "getObject".equals(method.getName())
                ? wrap((ResultSet) result, statement) : number(result);
    }

    /**
     * A value as the database's driver hands out a NUMBER: H2 keeps a NUMBER column as DECFLOAT,
     * whose value has no trailing zeros (100 is 1E+2, a negative scale); the driver gives 100.
     */
    static Object number(Object value) {
        return value instanceof BigDecimal && ((BigDecimal) value).scale() < 0 ? ((BigDecimal) value).setScale(0) : value;
    }

    /** getString of a result set or call: the text of a NUMBER value of a negative scale (see number), else null. */
    static String numberText(Object target, Method getString, Object[] args) throws Throwable {
        Object value = OracleErrors.invoke(target,
                getString.getDeclaringClass().getMethod("getObject", getString.getParameterTypes()), args);
        return value instanceof BigDecimal && ((BigDecimal) value).scale() < 0 ? number(value).toString() : null;
    }
}
