package oracle.dbtools.common.errors;

/**
 * An error raised because a database service could not give a connection.
 */
public interface ServiceUnavailableTrait {

    /**
     * @return why the service could not give a connection
     */
    ServiceUnavailableError error();
}
