package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.conf.HostContext;

/**
 * The database a request is mapped to, as a plugin sees it: connections to its REST enabled
 * schemas, and the authentication of its users.
 */
public interface JDBCDataSource {
    /**
     * A connection to a REST enabled schema
     * @param schemaName the schema
     * @return the connection
     * @throws SQLException if the schema cannot be connected to, e.g. a
     *         {@link SchemaNotAvailableException}
     */
    Connection connection(String schemaName) throws SQLException;

    /**
     * A connection to the schema mapped under a URL alias
     * @param schemaAlias the alias
     * @return the connection
     * @throws SQLException if no schema is mapped under the alias, or it cannot be connected to
     */
    Connection getConnectionByAlias(String schemaAlias) throws SQLException;

    /**
     * @return the REST enabled schemas
     * @throws SQLException if the database cannot be asked
     */
    Iterable<String> schemas() throws SQLException;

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
