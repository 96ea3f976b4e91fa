/*
 * Part of the stand-in connection pool: the connection a borrower gets. A proxy that is an
 * Oracle connection, a ValidConnection and a LabelableConnection; close() hands the physical
 * connection back to the pool, setInvalid() makes the pool close it instead, labels go on the
 * pool's entry. unwrap() gives the physical connection. Other calls go to the physical connection.
 */
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.PhysicalConnection;

final class PooledConnectionHandler implements InvocationHandler {
    private final PoolDataSourceImpl.Pool pool;
    private final PoolDataSourceImpl.Entry entry;
    private boolean closed;
    private boolean invalid;

    private PooledConnectionHandler(PoolDataSourceImpl.Pool pool, PoolDataSourceImpl.Entry entry) {
        this.pool = pool;
        this.entry = entry;
    }

    static Connection lend(PoolDataSourceImpl.Pool pool, PoolDataSourceImpl.Entry entry) {
        Connection connection = (Connection) Proxy.newProxyInstance(PooledConnectionHandler.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class, ValidConnection.class, LabelableConnection.class },
                new PooledConnectionHandler(pool, entry));
        if (entry.physical instanceof PhysicalConnection) {
            ((PhysicalConnection) entry.physical).setOwner(connection);
        }
        return connection;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        Connection physical = entry.physical;
        switch (method.getName()) {
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return "PooledConnection[" + pool.getName() + ", " + physical + "]";
        case "close":
            release();
            return null;
        case "isClosed":
            return closed || physical.isClosed();
        default:
            break;
        }
        synchronized (this) {
            if (closed) {
                throw new SQLException("Closed Connection", "08003", 17008);
            }
        }
        switch (method.getName()) {
        case "setInvalid":
            invalid = true;
            return null;
        case "applyConnectionLabel":
            synchronized (pool) {
                entry.labels.setProperty((String) args[0], (String) args[1]);
            }
            return null;
        case "unwrap":
            if (((Class<?>) args[0]).isInstance(physical)) {
                return physical;
            }
            return ((Class<?>) args[0]).isInstance(self) ? self : physical.unwrap((Class<?>) args[0]);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(self) || physical.isWrapperFor((Class<?>) args[0]);
        default:
            try {
                return method.invoke(physical, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private void release() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (entry.physical instanceof PhysicalConnection) {
            ((PhysicalConnection) entry.physical).setOwner(null);
        }
        pool.release(entry, invalid);
    }
}
