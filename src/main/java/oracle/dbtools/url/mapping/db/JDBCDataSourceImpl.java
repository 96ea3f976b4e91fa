/*
 * Hands out JDBC connections for one pool target, one schema at a time, by rebuilding the pool
 * target with a schema name and schema type and asking the rebuilt target for a connection.
 * getConnectionByAlias resolves an alias through the optional SchemaTargets, then goes through
 * connection. connection first checks the request host against a host-to-service-name mapping.
 * Pool failures become SchemaNotAvailableException, with a reason picked from the pool error.
 * authenticate passes the caller's credentials to the authenticated-schemas component through a
 * callback handler, and schemas reads schema names from metadata tables, falling back to a second
 * query.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationResult;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.conf.HostContext;
import oracle.dbtools.plugin.api.jdbc.ConnectionNotAvailableReason;
import oracle.dbtools.plugin.api.jdbc.DatabaseNotAvailableException;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;
import oracle.dbtools.url.mapping.URLMappingMessages;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.metadata.MetadataLoaderHelper;

/**
 * Non-locking access to JDBC data source based on target {@link DataSourceTarget}.
 *
 */
public class JDBCDataSourceImpl implements JDBCDataSource {

    /**
     * Base target for every derived connection, host check and service id; methods derive modified
     * copies through modify() rather than changing it.
     */
    private final DataSourceTarget pool;
    private final JDBCAuthenticatedSchemas authenticatedSchemas;
    private final SchemaOverride schemaOverride;
    /**
     * Null when built with the three-argument constructor; only getConnectionByAlias needs it.
     */
    private final SchemaTargets schemaTargets;

    /**
     * Returns one row per schema whose type is ORDS or BOTH; schemas() reads column 1 as the name.
     */
    private static final String ORDS_ENABLED_SCHEMAS_QUERY = 
        "select distinct(workspace_identifier) schema_name from ords_metadata.unified_pool_config "
            + "where schema_type = 'ORDS' or schema_type = 'BOTH'";
    /**
     * Used by schemas() only when the first query throws; it has no schema type filter, so it may
     * list more schemas.
     */
    private static final String ORDS_ENABLED_SCHEMAS_FAILOVER_QUERY = 
        "select distinct(workspace_identifier) schema_name from ords_metadata.pool_config";    
    
    /**
     * Instances built this way have no SchemaTargets, so getConnectionByAlias throws
     * IllegalStateException on them.
     */
    public JDBCDataSourceImpl(DataSourceTarget pool, JDBCAuthenticatedSchemas authenticatedSchemas, SchemaOverride schemaOverride) {
        this(pool, authenticatedSchemas, schemaOverride, null);
    }
    
    public JDBCDataSourceImpl(
        DataSourceTarget pool, 
        JDBCAuthenticatedSchemas authenticatedSchemas, 
        SchemaOverride schemaOverride,
        SchemaTargets schemaTargets) {
        this.pool = pool;
        this.authenticatedSchemas = authenticatedSchemas;
        this.schemaOverride = schemaOverride;
        this.schemaTargets = schemaTargets;
    }

    public Connection getConnectionByAlias(String schemaAlias) throws SQLException {
        if (schemaTargets == null) {
            throw new IllegalStateException();
        }
        SchemaTarget resolvedTarget; 
        try {
            // Pool errors raised while resolving get the same reason mapping as connection
            // failures, keyed by the alias rather than a schema name.
            resolvedTarget = schemaTargets.schemaTarget(pool, schemaAlias);
        } catch (ConnectionPoolException e) {
            throw asSQLException(schemaAlias, e);
        }
        // A null target means the alias is unknown or not permitted, and it is reported with
        // NOT_AUTHORIZED_OR_NOT_FOUND.
        if (resolvedTarget == null) {
            throw new SchemaNotAvailableException(
                schemaAlias, 
                ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, 
                new IllegalStateException());
        }
        String resolvedSchemaName = resolvedTarget.id().schema();
        return connection(resolvedSchemaName);
    }

	public Connection connection(String schemaName) throws SQLException {
		try {
			// The host check runs only when a host context exists; a rejected host fails before
			// any connection is attempted.
			if((hostContext() != null) && (!validHost())) {
				throw new DatabaseNotAvailableException(
						hostContext().host(), ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, null);
			}
			final DataSourceTarget schemaTarget;
			// The CLOUD metadata source connects with the DIRECT schema type and every other value
			// uses ORDS; a missing "metadataSource" setting falls to ORDS because the comparison
			// is made on the constant name.
			if (ConfigEnums.MetaDataSource.CLOUD.name().equals(pool.conf().get("metadataSource"))) {
				schemaTarget = pool.modify()
						.schemaType(SchemaType.DIRECT)
						.schema(schemaName)
						.build();
			} else {
				schemaTarget = pool.modify()
						.schemaType(SchemaType.ORDS)
						.schema(schemaName)
						.build();
			}
			 return schemaTarget.getConnection();
		} catch (ConnectionPoolException e) {
			throw asSQLException(schemaName, e);						
		}
	}

    /**
     * Checks run in order, so an error that both does not exist and may have stale metadata is
     * reported as NOT_AUTHORIZED_OR_NOT_FOUND. For example, PROXY_NOT_AUTHORIZED maps to that
     * reason, stale metadata maps to SERVER_REJECTED_CONNECTION, and anything else maps to
     * CLIENT_COULD_NOT_ESTABLISH_CONNECTION.
     */
    private SQLException asSQLException(String schema, ConnectionPoolException e) throws SchemaNotAvailableException {
        final ServiceUnavailableError error = e.error(); 
        if (error.isDoesNotExist() || error == ServiceUnavailableError.PROXY_FORBIDDEN || error == ServiceUnavailableError.PROXY_NOT_AUTHORIZED) {
            return new SchemaNotAvailableException(schema, ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, e);
        } else if (error.mayHaveStaleMetadata()) {
            return new SchemaNotAvailableException(schema, ConnectionNotAvailableReason.SERVER_REJECTED_CONNECTION, e);
        } else {
            return new SchemaNotAvailableException(schema, ConnectionNotAvailableReason.CLIENT_COULD_NOT_ESTABLISH_CONNECTION, e);
        }
    }
    
    public Iterable<String> schemas() throws SQLException {
        // The linked set drops duplicate names and keeps the order in which the database returned
        // them.
        Set<String> schemas = new LinkedHashSet<String>();
        try (Connection conn = pool.getConnection()) {
            try (
                PreparedStatement stmt = conn.prepareStatement(ORDS_ENABLED_SCHEMAS_QUERY);
                ResultSet rs = stmt.executeQuery();
            ) {
                while (rs.next()) {
                    String schemaName = rs.getString(1);
                    schemas.add(schemaName);
                }
            } catch (SQLException e) {
                try (
                    PreparedStatement stmt = conn.prepareStatement(ORDS_ENABLED_SCHEMAS_FAILOVER_QUERY);
                    ResultSet rs = stmt.executeQuery();
                ) {
                    while (rs.next()) {
                        String schemaName = rs.getString(1);
                        schemas.add(schemaName);
                    }
                }
            } 
        }  
        return schemas;
    }
    
    @Override
    public boolean authenticate(String username, char [] password) {
        // Requires a JDBCAuthenticatedSchemas; without one, authentication is impossible, so the
        // call fails rather than returning false.
        if (authenticatedSchemas == null) {
            throw new IllegalStateException();
        }
        CallbackHandler handler = new CallbackHandler() {               
            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                // Fills name and password callbacks from the arguments and leaves any other
                // callback type untouched rather than raising UnsupportedCallbackException.
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        NameCallback nameCallback = (NameCallback) callback;
                        nameCallback.setName(username);
                    }
                    if (callback instanceof PasswordCallback) {
                        PasswordCallback passwordCallback = (PasswordCallback) callback;
                        passwordCallback.setPassword(password);
                    }
                }
            }
        };
        final DataSourceTarget schemaPool;
        // The choice here uses MetadataLoaderHelper.isConfigMetadata, a different test from the
        // one in connection(): config metadata authenticates against a DIRECT schema target, and
        // anything else uses ORDS.
        if (MetadataLoaderHelper.isConfigMetadata(pool.conf())) {
        	schemaPool = pool.modify()
        			.schema(username)
        			.schemaType(SchemaType.DIRECT)
        			.build();
        } else {
        	schemaPool = pool.modify()
		                .schema(username)
		                .schemaType(SchemaType.ORDS)
		                .build();
        }
        
        // Only the AUTHENTICATED result counts as success; every other result gives false.
        return authenticatedSchemas.authenticate(schemaPool, handler).getAuthResult() == JDBCAuthenticationResult.AuthResult.AUTHENTICATED;
    }
    
    @Override
    public HostContext hostContext() {
        return pool.hostContext();
    }

    @Override
    public String ordsPropertyValue(String propertyKey) {
        // Without a schema override there is no source for ORDS properties, so every key yields
        // null.
        if (schemaOverride == null) {
            return null;
        }
        final SecureConfiguration conf =  schemaOverride.conf(pool, null);
        // The override gives null where the database has no server metadata, so no property.
        return conf == null ? null : conf.get(propertyKey);
    }    
    
	@Override
	public String serviceID() {
		return pool.id().service();
	}
	
    @Override
    public String toString() {
        return "JDBCDataSourceImpl [pool=" + pool + "]";
    }

	/**
	 * Accepts the host when the pool has no host-to-service-name mapping. When the mapping file
	 * exists, the request host must map to exactly this pool's service id: for example, if host h1
	 * maps to svc1 but the pool's service is svc2, the check logs a warning and returns false. A
	 * missing mapping or a host that is absent from it fails the same way.
	 */
	private boolean validHost() {
		HostContext hostCtx = hostContext();
		String serviceID = serviceID();
		String host = hostCtx.host();
		Path hostPath = hostCtx.hostPath();
		HostsToServiceName hostServiceName = pool.getHostsToServiceName();
		
		if(hostServiceName == null) {
			return true;
		}
		
		if(hostServiceName.hostServiceNameFileExist()) {
			Map<String, String> mapping = hostServiceName.mapping();
			boolean validServiceName = false;
			if(mapping != null) {
				String pdbServiceName = mapping.get(host);
				validServiceName = serviceID.equals(pdbServiceName);
			}

			if(validServiceName) {
				return true;
			} else {
				pool.log().warning(URLMappingMessages.format("HOST_SERVICENAME_ENTRY_NOT_FOUND",
						hostPath.toString(), host, serviceID));
				return false;
			}
		}else {
			pool.log().warning(URLMappingMessages.format("HOST_SERVICENAME_FILE_NOT_EXIST",
					hostPath.toString(), host, serviceID));
			return false;
		}
	}
}
