package oracle.dbtools.common.jdbc.provider;

/**
 * Which database user a connection is requested for.
 */
public enum ConnectionSchemaType {
    /**
     * The mapped schema, or the pool's own user when no schema is mapped
     */
    DEFAULT,
    /**
     * The pool's administrator ({@code db.adminUser})
     */
    ADMINISTRATOR,
    /**
     * The container database's administrator ({@code db.cdb.adminUser})
     */
    CDB_ADMINISTRATOR,
    /**
     * {@link #CDB_ADMINISTRATOR} when the pool is connected to a container database, else {@link #ADMINISTRATOR}
     */
    TARGET_BASED_ADMINISTRATOR
}
