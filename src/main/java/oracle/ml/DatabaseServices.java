package oracle.ml;

import java.sql.Connection;
import java.util.List;

/**
 * The database behind the listener, as the host program hands it in: connections for a user,
 * password checks, the users (databases) and the per-database settings.
 */
public interface DatabaseServices {

    /**
     * A connection working in the schema of the given user; null when there is none.
     */
    Connection getConnection(String username, MongoAccessLog.RequestLog log) throws MongoSodaException;

    boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log) throws MongoSodaException;

    List<String> getUsers(MongoAccessLog.RequestLog log) throws MongoSodaException;

    /**
     * Marks a connection that must not be handed out again as it is.
     */
    void setDirty(Connection conn);

    DatabaseSettings getDatabaseSettings();

    ServiceLimits getServiceLimits();

    /**
     * Limits of the service.
     */
    interface ServiceLimits {
        /**
         * Requests per second the listener accepts.
         */
        long getRequestRate();
    }
}
