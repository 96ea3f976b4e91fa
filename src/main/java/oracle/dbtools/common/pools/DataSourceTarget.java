package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.HostContext;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A pool, and optionally a container, service and schema within it, that requests are mapped to.
 */
public interface DataSourceTarget extends SchemaConnectionFactory, HasValidity<Connection> {
    /**
     * The pool's configuration
     * @return the configuration, null when the pool cannot be resolved
     */
    SecureConfiguration conf();

    /**
     * The injectable settings of the pool
     * @return the setting descriptors
     */
    List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors();

    /**
     * The processed settings of the pool
     * @return the settings
     */
    ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot();

    @Override
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;

    /**
     * Whether the pool is configured
     * @return true when the pool exists
     */
    boolean isPresent();

    /**
     * Whether the pool is configured and can give connections
     * @return true when valid
     */
    boolean isValid();

    Log log();

    /**
     * Start a modified copy of this target
     * @return the builder
     */
    Builder modify();

    /**
     * Resolve a path prefix naming a pluggable database of this pool
     * @param prefix the prefix
     * @return the target of the pluggable database, null when the prefix names none
     */
    ResolvedTarget resolve(String prefix);

    /**
     * Whether schemas can be looked up by their alias in this pool's database
     * @return true when the database holds the server's metadata
     */
    boolean supportsSchemaResolution();

    /**
     * A connection for the target's schema
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    @Override
    default Connection get() throws SQLException {
        // The target's own schema is used, so the target can serve wherever a plain supplier of
        // connections is asked for.
        return getConnection();
    }

    /**
     * The error of an invalid target as the given type
     * @param <T> the type
     * @param type the type the error has
     * @return the error
     */
    default <T extends Throwable> T errorAs(final Class<T> type) {
        // Class.cast gives null for a null error. An error of another type throws
        // ClassCastException; it is not wrapped.
        return type.cast(error());
    }

    /**
     * Whether connections are made with the credentials of the request ({@code jdbc.auth.enabled})
     * @return true when the request's credentials are used
     */
    default boolean useRequestCredentials() {
        final SecureConfiguration conf = conf();
        // A pool that cannot be resolved, or that lacks the setting, reads as false. This is the
        // same rule DirectConnectionCredentialsSource uses to choose REQUEST.
        return conf != null && PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
    }

    /**
     * The host the target was resolved for
     * @return the host context, null when the target is not bound to a host
     */
    default HostContext hostContext() {
        // Targets not bound to a host keep this default; callers must allow for null.
        return null;
    }

    /**
     * The host to service name mapping of the pool
     * @return the mapping, null when none is configured
     */
    default HostsToServiceName getHostsToServiceName() {
        // Null means no mapping, not an empty one; callers must check before use.
        return null;
    }

    /**
     * Builds a modified target.
     */
    interface Builder extends SchemaConnectionFactory.Builder {
        @Override
        DataSourceTarget build();

        Builder container(String container);

        Builder pool(String pool);

        Builder poolType(PoolType poolType);

        Builder schema(String schema);

        /**
         * Sets the schema together with the secret to connect as it. The one-argument form above
         * sets only the name.
         */
        Builder schema(String schema, TextSecret secret);

        Builder schemaType(SchemaType schemaType);

        Builder service(String service);
    }

    /**
     * A target reached through a path prefix, and the base path it is reached under.
     */
    final class ResolvedTarget {
        /**
         * Set once in the constructor and never checked for null. A holder may carry a null target
         * or base path.
         */
        private final DataSourceTarget target;
        private final String basePath;

        public ResolvedTarget(final DataSourceTarget target, final String basePath) {
            this.target = target;
            this.basePath = basePath;
        }

        public DataSourceTarget target() {
            return target;
        }

        public String basePath() {
            return basePath;
        }
    }
}
