/*
 * Converts a PoolConfig into a ConfigurationMap.Builder of flat pool-level property keys. map
 * first rejects a null config. It then adds feature toggles, the database tools connection, pool
 * sizes, JWT profile settings, the route value and advanced properties, in that order, and skips
 * any field that is null. The builder is returned without being built, so building is left to the
 * caller.
 */
package oracle.dbtools.conf.oci.mappers;

import java.util.Objects;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.ocs.configuration.validator.PoolAuthorizationServerURLValidator;

public class PoolConfigMapper extends BaseConfigurationMapper<PoolConfig> {

    /**
     * This is a value written under DB_CONNECTION_TYPE, not a key of its own.
     */
    protected static final String OCI_DBTOOLS_CONN = "databaseToolsConnection";
    protected static final String DATABASE_ACTIONS = "feature.sdw";
    protected static final String RESTENABLED_SQL = "restEnabledSql.active";
    protected static final String DB_CONNECTION_TYPE = "db.connectionType";
    protected static final String DATABASETOOLS_CONNECTION_OCID = "db.databaseToolsConnection";
    protected static final String CONNECTION_POOL_MAX_SIZE = "jdbc.MaxLimit";
    protected static final String CONNECTION_POOL_MIN_SIZE = "jdbc.MinLimit";
    protected static final String CONNECTION_POOL_INITIAL_SIZE = "jdbc.InitialLimit";
    protected static final String POOL_LEVEL_JWT_PROFILE_ISSUER = "security.jwt.profile.issuer";
    protected static final String POOL_LEVEL_JWT_PROFILE_JWK_URL = "security.jwt.profile.jwk.url";
    protected static final String POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME = "security.jwt.profile.role.claim.name";
    protected static final String POOL_LEVEL_JWT_PROFILE_AUTHORIZATION_SERVER_URL = "security.jwt.profile.authorization.server.url";
    protected static final String POOL_LEVEL_JWT_PROFILE_AUDIENCE = "security.jwt.profile.audience";
    protected static final String SECURITY_JWT_PROFILE_MODE = "security.jwt.profile.mode";

    @Override
    public ConfigurationMap.Builder map(PoolConfig poolConfig) {
        // Fails at once with a NullPointerException whose message names the argument, before any
        // key is added.
        Objects.requireNonNull(poolConfig, "poolConfig cannot be null");

        ConfigurationMap.Builder configMapBuilder = ConfigurationMap.builder();

        // Feature toggles
        if(poolConfig.getDatabaseActionsStatus() != null) {
            addActionProperty(configMapBuilder, DATABASE_ACTIONS, poolConfig.getDatabaseActionsStatus());
        }
        if(poolConfig.getRestEnabledSqlStatus() != null) {
            addActionProperty(configMapBuilder, RESTENABLED_SQL, poolConfig.getRestEnabledSqlStatus());
        }

        // Connection settings
        if(poolConfig.getDatabaseToolsConnectionId() != null) {
            // The connection type and the connection id are written together or not at all: with a
            // null id neither key is set.
            configMapBuilder.add(DB_CONNECTION_TYPE, OCI_DBTOOLS_CONN);
            configMapBuilder
                    .add(DATABASETOOLS_CONNECTION_OCID, poolConfig.getDatabaseToolsConnectionId());
        }

        // Pool settings
        addStringProperty(configMapBuilder, CONNECTION_POOL_MAX_SIZE, poolConfig.getMaxPoolSize());
        // Pool sizes go through addStringProperty, so a numeric size is stored as its string form
        // and a null size leaves the key absent.
        addStringProperty(configMapBuilder, CONNECTION_POOL_MIN_SIZE, poolConfig.getMinPoolSize());
        addStringProperty(configMapBuilder, CONNECTION_POOL_INITIAL_SIZE, poolConfig.getInitialPoolSize());

        // JWT (START)
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_JWK_URL, poolConfig.getJwtProfileJwkUrl());
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_ISSUER, poolConfig.getJwtProfileIssuer());
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_AUDIENCE, poolConfig.getJwtProfileAudience());
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME, poolConfig.getJwtProfileRoleClaimName());
        // The authorization server URL is normalized before the null check, so the stored value is
        // the normalized form, and the key is skipped if normalization yields null.
        addStringProperty(configMapBuilder, POOL_LEVEL_JWT_PROFILE_AUTHORIZATION_SERVER_URL, PoolAuthorizationServerURLValidator.normalizeOptionalURL(poolConfig.getJwtProfileAuthorizationServerUrl()));
        // Pool JWT mode is set only when the JWK URL, issuer and audience are all non-null; role
        // claim name and authorization server URL play no part. For example, with issuer and
        // audience set but no JWK URL, those two keys are written but no mode is.
        if(poolConfig.getJwtProfileJwkUrl() != null && poolConfig.getJwtProfileIssuer() != null && poolConfig.getJwtProfileAudience() != null){
            configMapBuilder.add(SECURITY_JWT_PROFILE_MODE, "pool");
        }
        // JWT (END)

        addStringProperty(configMapBuilder, "poolRouteValue", poolConfig.getPoolRouteValue());

        // Advanced properties
        mapAdvancedProperties(configMapBuilder, poolConfig.getAdvancedProperties());

       return configMapBuilder;
    }

    /**
     * Generic so that sizes and strings share one path: a null value adds nothing, otherwise
     * toString is stored, e.g. a max pool size of 20 becomes "20".
     */
    private <T> void addStringProperty(ConfigurationMap.Builder builder, String key, T value) {
        if (value != null) {
            builder.add(key, value.toString());
        }
    }
}
