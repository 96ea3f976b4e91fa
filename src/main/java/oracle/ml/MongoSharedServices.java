/*
 * Holds the per-listener objects handed to every connection. The caller supplies the
 * configuration, database services and access log, while the constructor creates the server state,
 * rate monitor and descriptor cache itself, so each instance gets its own. Every field is final,
 * so each getter returns the same object for the listener's whole life.
 */
package oracle.ml;

import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

/**
 * What all the client connections of one listener share: the server state, the configuration,
 * the database, the access log, the request rate and the collection descriptor cache.
 */
public class MongoSharedServices {

    private final MongoServer server;
    private final MongoConfiguration configuration;
    private final DatabaseServices databaseServices;
    private final MongoAccessLog accessLog;
    private final RateMonitor rateMonitor;
    private final CacheOfDescriptorCaches descriptorCaches;

    public MongoSharedServices(MongoConfiguration configuration, DatabaseServices databaseServices,
                               MongoAccessLog accessLog) {
        // A new server state per instance, so two listeners never share it.
        this.server = new MongoServer();
        this.configuration = configuration;
        this.databaseServices = databaseServices;
        this.accessLog = accessLog;
        this.rateMonitor = new RateMonitor();
        this.descriptorCaches = new CacheOfDescriptorCaches();
    }

    public MongoServer getMongoServer() {
        return server;
    }

    public MongoConfiguration getMongoConfiguration() {
        return configuration;
    }

    public DatabaseServices getDatabaseServices() {
        return databaseServices;
    }

    public MongoAccessLog getAccesLog() {
        return accessLog;
    }

    public RateMonitor getRateMonitor() {
        return rateMonitor;
    }

    public CacheOfDescriptorCaches getCacheOfDescriptorCaches() {
        return descriptorCaches;
    }
}
