package oracle.ml;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import oracle.ucp.jdbc.ValidConnection;

/**
 * The database of the listener reached through a data source: a connection for a user is a
 * connection of the data source working in the user's schema; a password is checked by
 * connecting as the user.
 */
public class DataSourceDatabaseServices implements DatabaseServices {

    private static final ServiceLimits UNLIMITED = () -> Long.MAX_VALUE;

    private final DataSource dataSource;
    private final DatabaseSettings settings;

    public DataSourceDatabaseServices(DataSource dataSource, DatabaseSettings settings) {
        this.dataSource = dataSource;
        this.settings = settings;
    }

    /**
     * User names are not quoted, so they name the schema in upper case.
     */
    private static String schemaOf(String username) {
        return username.toUpperCase(Locale.ROOT);
    }

    @Override
    public Connection getConnection(String username, MongoAccessLog.RequestLog log) throws MongoSodaException {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            conn.setSchema(schemaOf(username));
            return conn;
        } catch (SQLException e) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException closing) {
                    e.addSuppressed(closing);
                }
            }
            throw MongoSodaException.fromSqlException(e);
        }
    }

    @Override
    public boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log) {
        try (Connection conn = dataSource.getConnection(username, new String(password))) {
            return conn != null;
        } catch (SQLException e) {
            if (log != null) {
                log.put("authError", e.getMessage());
            }
            return false;
        }
    }

    /**
     * The schemas of the database (each a user, and a Mongo database).
     */
    @Override
    public List<String> getUsers(MongoAccessLog.RequestLog log) throws MongoSodaException {
        List<String> users = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             ResultSet rs = conn.getMetaData().getSchemas()) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                if (!"INFORMATION_SCHEMA".equals(schema)) {
                    users.add(schema);
                }
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        return users;
    }

    /**
     * A pooled connection marked invalid is dropped by the pool instead of being handed out again.
     */
    @Override
    public void setDirty(Connection conn) {
        try {
            if (conn.isWrapperFor(ValidConnection.class)) {
                conn.unwrap(ValidConnection.class).setInvalid();
            }
        } catch (SQLException e) {
            MongoServer.LOG.fine(e.getMessage());
        }
    }

    @Override
    public DatabaseSettings getDatabaseSettings() {
        return settings;
    }

    @Override
    public ServiceLimits getServiceLimits() {
        return UNLIMITED;
    }
}
