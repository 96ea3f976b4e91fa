package oracle.dbtools.common.config.db;

/**
 * Whether APEX is installed in a pool's database.
 */
public enum ApexAvailability {
    /**
     * The first two are answers from the database; UNKNOWN is used when it could not be asked.
     */
    AVAILABLE,
    NOT_INSTALLED,
    /**
     * The database could not be asked
     */
    UNKNOWN
}
