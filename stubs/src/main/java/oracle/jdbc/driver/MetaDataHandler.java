/*
 * Part of the stand-in for the Oracle JDBC driver: the database metadata of a stand-in connection.
 * H2's metadata, except that the connection is the application's (pooled) one and the database
 * reports the Oracle release it stands in for: version 23.26, banner "H2 stand-in database <H2
 * version>\nVersion 23.26.0.0.0".
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

final class MetaDataHandler implements InvocationHandler {
    private static final int MAJOR = 23;
    private static final int MINOR = 26;

    private final DatabaseMetaData target;
    private final PhysicalConnection connection;

    private MetaDataHandler(DatabaseMetaData target, PhysicalConnection connection) {
        this.target = target;
        this.connection = connection;
    }

    static DatabaseMetaData wrap(DatabaseMetaData target, PhysicalConnection connection) {
        return (DatabaseMetaData) Proxy.newProxyInstance(MetaDataHandler.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, new MetaDataHandler(target, connection));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "getConnection":
            return connection.owner();
        case "getDatabaseMajorVersion":
            return MAJOR;
        case "getDatabaseMinorVersion":
            return MINOR;
        case "getDatabaseProductVersion":
            return "H2 stand-in database " + target.getDatabaseProductVersion() + "\nVersion " + MAJOR + "." + MINOR
                    + ".0.0.0";
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        // Other calls reach H2, so getDatabaseProductName answers "H2" where the Oracle driver
        // answers "Oracle".
        default:
            break;
        }
        Object result = OracleErrors.invoke(target, method, args);
        return result instanceof ResultSet ? ResultSetHandler.wrap((ResultSet) result, null) : result;
    }
}
