/*
 * Creates one MongoConnection per accepted endpoint and keeps the set of open ones, which
 * connections add themselves to in onOpen and remove themselves from in onClose. The constructor
 * drops null settings and builds the configuration and the shared services that every connection
 * gets through getSharedServices. Starting the factory creates one daemon scheduler thread. It
 * runs check once a second and, when caching is on with a positive timeout, also clears collection
 * descriptors every cache timeout. Stopping shuts that thread down.
 */
package oracle.ml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;

/**
 * The Jetty connection factory of the Mongo wire protocol (protocol name "MONGO"): each
 * connection of the connector speaks the protocol to one client. Besides the connections it
 * runs the server's background checks: idle cursors and transactions expire, operations that
 * run too long are cancelled, and cached collection descriptors are refreshed.
 */
public class MongoConnectionFactory extends AbstractConnectionFactory {

    /**
     * Also used by MongoConnection for its failure messages.
     */
    static final Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());

    public static final String PROTOCOL = "MONGO";

    /**
     * The delay is measured from the end of one check to the start of the next, so slow checks
     * never overlap.
     */
    private static final long CHECK_INTERVAL_MILLIS = 1000L;

    private final MongoSharedServices shared;
    /**
     * A concurrent set, because connection threads add and remove entries while check iterates it
     * on the scheduler thread. Its iterator is weakly consistent and never throws on concurrent
     * change.
     */
    private final Set<MongoConnection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Null before start and after stop.
     */
    private ScheduledExecutorService scheduler;

    /**
     * @param settings the mongo.* settings (a null value is an unset one)
     * @param dataSource the database the listener serves
     */
    public MongoConnectionFactory(Map<String, String> settings, DataSource dataSource)
        throws MongoSodaException, IOException {
        super(PROTOCOL);
        // Only non-null values are copied, so MongoConfiguration sees unset keys as absent; the
        // caller's map is left untouched.
        Map<String, String> given = new HashMap<>();
        settings.forEach((key, value) -> {
            if (value != null) {
                given.put(key, value);
            }
        });
        MongoConfiguration conf = new MongoConfiguration(given);
        // Without "mongo.access.log" the access log writes nothing; a file that cannot be opened
        // makes this constructor throw IOException.
        this.shared = new MongoSharedServices(conf, new DataSourceDatabaseServices(dataSource, conf),
                                              new MongoFileAccessLog(given.get("mongo.access.log")));
    }

    public MongoSharedServices getSharedServices() {
        return shared;
    }

    @Override
    public Connection newConnection(Connector connector, EndPoint endPoint) {
        MongoConnection connection = new MongoConnection(this, endPoint, connector.getExecutor());
        // configure applies the factory's common connection settings and listeners to the new
        // connection.
        return configure(connection, connector, endPoint);
    }

    void opened(MongoConnection connection) {
        connections.add(connection);
    }

    void closed(MongoConnection connection) {
        connections.remove(connection);
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        MongoConfiguration conf = shared.getMongoConfiguration();
        // A single daemon thread runs checks and descriptor clearing one at a time and never keeps
        // the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mongo-checks");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::check, CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS,
                                         TimeUnit.MILLISECONDS);
        // The cache timeout is in milliseconds and serves both as the first delay and as the
        // period.
        if (conf.isCacheEnabled() && conf.getCacheTimeout() > 0) {
            scheduler.scheduleWithFixedDelay(() -> shared.getMongoServer().clearDescriptors(shared),
                                             conf.getCacheTimeout(), conf.getCacheTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void doStop() throws Exception {
        if (scheduler != null) {
            // shutdownNow interrupts a running check; setting the field to null lets a later start
            // create a fresh scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.doStop();
    }

    /**
     * Expires idle cursors and transactions, and cancels operations past the operation timeout.
     */
    private void check() {
        // The configuration is read again on each run.
        MongoConfiguration conf = shared.getMongoConfiguration();
        MongoServer server = shared.getMongoServer();
        try {
            if (conf.getCursorTimeout() > 0) {
                server.cursorCheck(shared, conf.getCursorTimeout());
            }
            if (conf.getTxnTimeout() > 0) {
                server.checkTransactions(shared, scheduler, conf.getTxnTimeout());
            }
            long opTimeout = conf.getOpTimeout();
            if (opTimeout > 0) {
                // Example: with an operation timeout of 5000 at now 20000, any connection whose
                // operation started before 15000 is cancelled.
                long now = System.currentTimeMillis();
                for (MongoConnection connection : connections) {
                    connection.cancelIfRunningSince(now - opTimeout);
                }
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning(MongoServer.renderException(e));
            }
        }
    }
}
