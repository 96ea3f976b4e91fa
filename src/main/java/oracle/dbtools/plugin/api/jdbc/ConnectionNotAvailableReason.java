package oracle.dbtools.plugin.api.jdbc;

/**
 * Why a connection could not be had.
 */
public enum ConnectionNotAvailableReason {
    /** The schema or database does not exist, or may not be connected to */
    NOT_AUTHORIZED_OR_NOT_FOUND,
    /** The database refused the connection */
    SERVER_REJECTED_CONNECTION,
    /** The connection could not be made */
    CLIENT_COULD_NOT_ESTABLISH_CONNECTION
}
