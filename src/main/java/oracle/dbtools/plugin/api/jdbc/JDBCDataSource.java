package oracle.dbtools.plugin.api.jdbc;

import oracle.dbtools.plugin.api.conf.HostContext;

/**
 * The database a request is mapped to, as a plugin sees it: the authentication of its users,
 * its host and its settings.
 */
public interface JDBCDataSource {
    /**
     * Whether a database user's credentials are valid
     * @param username the user
     * @param password the password
     * @return true when the user is authenticated
     */
    boolean authenticate(String username, char[] password);

    /**
     * @return the host the database was resolved for, null when it is not bound to a host
     */
    HostContext hostContext();

    /**
     * A setting of the server kept in the database for the schema
     * @param propertyKey the setting's name
     * @return the value, null when not set
     */
    String ordsPropertyValue(String propertyKey);

    /**
     * @return the database service the data source connects to
     */
    String serviceID();
}
