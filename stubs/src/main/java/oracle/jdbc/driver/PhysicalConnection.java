/*
 * Stand-in for the Oracle JDBC driver's physical connection: one session on the H2 database that
 * the stand-in data source maps the Oracle URL to (oracle.jdbc.datasource.impl.OracleDataSource).
 * Standard JDBC calls go to H2; statements are wrapped by StatementHandler; the Oracle-only calls
 * are accepted on an open session (H2 has no end-user security contexts or sessionless
 * transactions) or give plain values; the client info is kept here.
 * sessionProperties holds the session's properties by name (AUTH_DB_ID: an id of the database).
 * The first session on a database in this process that may do so runs the server's schema script
 * (resource oracle/dbtools/common/jdbc/ords_metadata.sql, idempotent) in it.
 */
package oracle.jdbc.driver;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import oracle.jdbc.EndUserSecurityContext;

public class PhysicalConnection implements OracleConnection {
    private static final String SCHEMA_SCRIPT = "oracle/dbtools/common/jdbc/ords_metadata.sql";
    private static final Set<String> SCRIPTED = new HashSet<>();

    private final Connection h2;
    private final Map<String, String> sessionProperties = new HashMap<>();
    private final Properties clientInfo = new Properties();
    private final String databaseName;
    private volatile Connection owner;

    /**
     * Opens a session on the H2 database: as the user, in the user's schema when there is one, with
     * PUBLIC on the search path and the functions of OracleFunctions installed.
     */
    public static PhysicalConnection open(String h2Url, String user, String password, String databaseName)
            throws SQLException {
        Connection h2;
        try {
            h2 = DriverManager.getConnection(h2Url, user == null ? "" : user, password == null ? "" : password);
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
        OracleFunctions.install(h2);
        runSchemaScript(h2, h2Url);
        try {
            h2.setSchema(user == null ? "" : user.toUpperCase(Locale.ROOT));
        } catch (SQLException noSuchSchema) {
            // the user has no schema of its own; the session stays in the default schema
        }
        try (Statement statement = h2.createStatement()) {
            statement.execute("SET SCHEMA_SEARCH_PATH PUBLIC");
        }
        return new PhysicalConnection(h2, databaseName);
    }

    private static void runSchemaScript(Connection h2, String h2Url) {
        synchronized (SCRIPTED) {
            if (SCRIPTED.contains(h2Url)
                    || PhysicalConnection.class.getClassLoader().getResource(SCHEMA_SCRIPT) == null) {
                return;
            }
            try (Statement statement = h2.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA_SCRIPT + "'");
                SCRIPTED.add(h2Url);
            } catch (SQLException notPermitted) {
                // left for a session of a user that may run it
            }
        }
    }

    public PhysicalConnection(Connection h2, String databaseName) {
        this.h2 = h2;
        this.sessionProperties.put("AUTH_DB_ID", Integer.toUnsignedString(databaseName.hashCode()));
        this.databaseName = databaseName;
    }

    Connection h2() {
        return h2;
    }

    /** The connection handed to the application: a pool's connection wrapping this one, or this one. */
    Connection owner() {
        Connection o = owner;
        return o == null ? this : o;
    }

    /** Set by a connection pool to the connection it hands out for this session. */
    public void setOwner(Connection owner) {
        this.owner = owner;
    }

    @Override
    public void setEndUserSecurityContext(EndUserSecurityContext context) throws SQLException {
        checkOpen();
    }

    @Override
    public void clearEndUserSecurityContext() throws SQLException {
        checkOpen();
    }

    @Override
    public void resumeTransaction(byte[] id, int timeoutSeconds) throws SQLException {
        checkOpen();
    }

    @Override
    public int pingDatabase() throws SQLException {
        return h2.isValid(0) ? 0 : -1;
    }

    @Override
    public byte[] getDerivedKeyInternal(byte[] salt, int mode) throws SQLException {
        throw new SQLFeatureNotSupportedException("session-derived keys are not available on this database");
    }

    @Override
    public short getDbCsId() {
        return 873;
    }

    private void checkOpen() throws SQLException {
        if (h2.isClosed()) {
            throw new SQLException("Closed Connection", "08003", 17008);
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        return StatementHandler.statement(this, h2.createStatement());
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        return StatementHandler.statement(this, h2.createStatement(type, concurrency));
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        return StatementHandler.statement(this, h2.createStatement(type, concurrency, holdability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return prepareStatement(sql, type, concurrency, h2.getHoldability());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
            throws SQLException {
        return StatementHandler.prepared(this, sql, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // This and the two overloads below ignore the key request, so H2 is asked for no generated
        // keys; the Oracle driver does return them.
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return prepareCall(sql, type, concurrency, h2.getHoldability());
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
            throws SQLException {
        return StatementHandler.callable(this, sql, type, concurrency, holdability);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return h2.nativeSQL(OracleSql.translate(sql).sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            h2.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return h2.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        try {
            h2.commit();
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            h2.rollback();
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
    }

    @Override
    public void close() throws SQLException {
        h2.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return h2.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return MetaDataHandler.wrap(h2.getMetaData(), this);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        h2.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return h2.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        h2.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return h2.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // Any level goes to H2 here; the Oracle driver accepts only READ_COMMITTED and
        // SERIALIZABLE and throws for the others.
        h2.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return h2.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return h2.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        h2.clearWarnings();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return h2.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        h2.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        h2.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return h2.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return h2.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return h2.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        h2.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        h2.releaseSavepoint(savepoint);
    }

    @Override
    public Clob createClob() throws SQLException {
        return h2.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return h2.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return h2.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return h2.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return h2.isValid(timeout);
    }

    /** A null value clears the property (H2 would keep it as a null that its later calls fail on). */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        for (String name : properties.stringPropertyNames()) {
            setClientInfo(name, properties.getProperty(name));
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        Properties copy = new Properties();
        copy.putAll(clientInfo);
        return copy;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // H2 builds the array here; the Oracle driver does not support createArrayOf and throws.
        return h2.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return h2.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        try {
            h2.setSchema(schema);
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
    }

    @Override
    public String getSchema() throws SQLException {
        return h2.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        h2.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        h2.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return h2.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return h2.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || h2.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        return "PhysicalConnection[" + databaseName + "]";
    }
}
