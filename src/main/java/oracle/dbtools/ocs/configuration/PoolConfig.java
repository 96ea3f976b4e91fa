package oracle.dbtools.ocs.configuration;

import java.util.List;
import java.util.Map;

/**
 * A pool of the instance configuration: the Database Tools connection it uses, its pool sizes,
 * features, JWT profile and APIs. {@code poolRouteValue} identifies it.
 */
public class PoolConfig extends BaseConfig {
    /**
     * Validation requires it to be non-blank and unique across the document's pools, compared
     * exactly as written.
     */
    private String poolRouteValue;
    private String databaseToolsConnectionId;
    /**
     * Read by constant name, so only ENABLED or DISABLED. Null means the document left the field
     * out.
     */
    private ConfigEnums.Status databaseActionsStatus;
    private ConfigEnums.Status restEnabledSqlStatus;
    /**
     * Sizes are kept as given. Nothing in this class relates them to each other or bounds them.
     */
    private Integer maxPoolSize;
    private Integer minPoolSize;
    private Integer initialPoolSize;
    private String jwtProfileJwkUrl;
    private String jwtProfileIssuer;
    private String jwtProfileAudience;
    private String jwtProfileRoleClaimName;
    /**
     * Checked by PoolAuthorizationServerURLValidator during validation but stored as written, with
     * no blanks or slashes removed.
     */
    private String jwtProfileAuthorizationServerUrl;
    private Map<String, String> advancedProperties;
    private List<ApiSpec> apiSpecs;
    /**
     * Each entry needs a database object name and kind to pass validation. A null list is skipped.
     */
    private List<AutoApiSpec> autoApiSpecs;

    /** @return the value that routes requests to this pool */
    public String getPoolRouteValue() {
        // Null or blank fails validation, but a document read without validation can still carry
        // it.
        return poolRouteValue;
    }

    /** @return the OCID of the Database Tools connection, or null */
    public String getDatabaseToolsConnectionId() {
        return databaseToolsConnectionId;
    }

    /** @return whether Database Actions is offered, or null */
    public ConfigEnums.Status getDatabaseActionsStatus() {
        return databaseActionsStatus;
    }

    /** @return whether REST-enabled SQL is offered, or null */
    public ConfigEnums.Status getRestEnabledSqlStatus() {
        return restEnabledSqlStatus;
    }

    /** @return the maximum pool size, or null */
    public Integer getMaxPoolSize() {
        return maxPoolSize;
    }

    /** @return the minimum pool size, or null */
    public Integer getMinPoolSize() {
        return minPoolSize;
    }

    /** @return the initial pool size, or null */
    public Integer getInitialPoolSize() {
        return initialPoolSize;
    }

    /** @return the JWK set URL of the JWT profile, or null */
    public String getJwtProfileJwkUrl() {
        return jwtProfileJwkUrl;
    }

    /** @return the issuer of the JWT profile, or null */
    public String getJwtProfileIssuer() {
        return jwtProfileIssuer;
    }

    /** @return the audience of the JWT profile, or null */
    public String getJwtProfileAudience() {
        return jwtProfileAudience;
    }

    /** @return the claim holding the roles, or null */
    public String getJwtProfileRoleClaimName() {
        return jwtProfileRoleClaimName;
    }

    /** @return the authorization server of the JWT profile, or null */
    public String getJwtProfileAuthorizationServerUrl() {
        return jwtProfileAuthorizationServerUrl;
    }

    /** @return further settings by name, or null */
    public Map<String, String> getAdvancedProperties() {
        return advancedProperties;
    }

    /** @return the APIs described by OpenAPI documents, or null */
    public List<ApiSpec> getApiSpecs() {
        return apiSpecs;
    }

    /** @return the APIs generated for database objects, or null */
    public List<AutoApiSpec> getAutoApiSpecs() {
        return autoApiSpecs;
    }
}
