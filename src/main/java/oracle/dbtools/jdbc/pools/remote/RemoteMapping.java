package oracle.dbtools.jdbc.pools.remote;

import oracle.dbtools.common.SecureConfiguration;

/**
 * The pool the remote configuration service maps a host to: the pool's name, tenant and
 * settings, and the container and schema of its database.
 */
public class RemoteMapping {
    /** The database of the mapping */
    public Database database;

    /**
     * The database a request is mapped to.
     */
    public static class Database {
        /** The pool that connects to it */
        public Pool pool;
        /** The pluggable database, null for the pool's own */
        public String container;
        /** The schema, null for none */
        public String schema;
    }

    /**
     * The pool of a mapping.
     */
    public static class Pool {
        /** The pool's name, e.g. {@code acme-1} */
        public String name;
        /** The tenant, null to take it from the name */
        public String tenant;
        /** The pool's own settings, laid over the global ones; null for none */
        public SecureConfiguration settings;
    }
}
