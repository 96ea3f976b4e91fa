package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * An API generated for a database object of a pool.
 */
public class AutoApiSpec extends BaseConfig {
    private String alias;
    private String databaseObjectName;
    private ConfigEnums.DatabaseObjectType databaseObjectType;
    private List<ConfigEnums.Operation> operations;
    private List<ConfigEnums.AuthType> securitySchemes;
    private String scope;
    private List<String> roles;

    /** @return the first segment of the API's path, or null for the object's name in lower case */
    public String getAlias() {
        // Null is returned as is; applying the lower-case object name is left to callers.
        return alias;
    }

    /** @param alias the first segment of the API's path */
    public void setAlias(final String alias) {
        // The only setter here, so alias is the one field callers can change after loading.
        this.alias = alias;
    }

    /** @return the object's name */
    public String getDatabaseObjectName() {
        return databaseObjectName;
    }

    /** @return the object's kind */
    public ConfigEnums.DatabaseObjectType getDatabaseObjectType() {
        return databaseObjectType;
    }

    /** @return what a table or view API allows, or null for all */
    public List<ConfigEnums.Operation> getOperations() {
        // These lists are returned as held, not copied, so changes made through them change this
        // spec.
        return operations;
    }

    /** @return the authentication schemes required, or null for none */
    public List<ConfigEnums.AuthType> getSecuritySchemes() {
        // Null means no scheme is required; callers have to treat null separately from a list.
        return securitySchemes;
    }

    /** @return the OAuth scope that grants access, or null */
    public String getScope() {
        return scope;
    }

    /** @return the roles that grant access, or null */
    public List<String> getRoles() {
        return roles;
    }
}
