/*
 * Represents one database target, identified by a DataSourceIdentifier, and reaches its pool,
 * configuration and validity through injected providers. Each call asks those providers again
 * instead of keeping their results. Connections and descriptors come from a new
 * DataSourceConnection wrapped around the current pool. Variants of a target, such as another
 * service, container or pool type, are made with the nested Builder. resolve uses those variants
 * to turn a prefix into a PDB-specific target. It tries a configured service-name suffix first and
 * a container switch second, and returns the target only when the provider reports it valid.
 */
package oracle.dbtools.common.pools;

import jakarta.inject.Provider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

class DataSourceTargetImpl extends SchemaConnectionFactoryBase implements DataSourceTarget {

    private final Dependencies deps;

    DataSourceTargetImpl(Dependencies deps, DataSourceIdentifier id) {
        super(deps.log(), id);
        this.deps = deps;
    }

    @Override
    public SecureConfiguration conf() {
        // May be null: Dependencies.conf returns null when the pool lookup fails and the error
        // carries no configuration.
        SecureConfiguration conf = this.deps.conf(id());
        return conf;
    }

    @Override
    public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
        return processedConfigurationSnapshot().descriptors();
    }

    @Override
    public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
        SecureConfiguration conf = conf();
        ProcessedConfigurationSettingsProvider provider = deps.processedConfigurationSetingsProvider();
        // A missing provider and a null snapshot both become the empty snapshot, so callers of
        // this method never receive null.
        if (provider == null) {
            return ProcessedConfigurationSettingsSnapshot.empty();
        }
        // conf may be null here if the pool lookup failed.
        ProcessedConfigurationSettingsSnapshot snapshot = provider.snapshot(conf);
        return snapshot == null ? ProcessedConfigurationSettingsSnapshot.empty() : snapshot;
    }

    @Override
    public ConnectionDescriptor connectionDescriptor() throws SQLException {
        return dataSourceConnection().descriptor();
    }

    @Override
    public Throwable error() {
        // error, isPresent and validity all read the same MaybeValid that the data source provider
        // returns for this identifier.
        return validity(id()).error();
    }

    @Override
    public Connection get() throws SQLException {
        return getConnection();
    }

    @Override
    public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
        DataSourceConnection dataSourceConnection = dataSourceConnection();
        return dataSourceConnection.getConnection(userType);
    }

    @Override
    public boolean isPresent() {
        return this.validity(id()).validity().isPresent();
    }

    @Override
    public boolean isValid() {
        return validity().isValid();
    }

    @Override
    public Log log() {
        return this.deps.log();
    }

    @Override
    public Builder modify() {
        // The Builder starts from a copy of this target's identifier, and build returns this same
        // instance when no setter changed anything.
        return new Builder(this.deps, this);
    }

    public DatabasePool pool() throws SQLException {
        return deps.dataSources().dataSource(id());
    }

    @Override
    public ResolvedTarget resolve(String prefix) {
        // Returns null when the prefix is null or empty, when this identifier already names a
        // service or container, when neither strategy applies, or when the derived target is not
        // valid. Example: prefix "sales" with db.serviceNameSuffix ".db" targets service
        // "sales.db"; with no suffix but container-switch support it targets container "SALES".
        if (prefix != null) {
            String maybePDBIdentifier = prefix;
            // A target already pinned to a service or container is not resolved again, so prefixes
            // never stack on one another.
            boolean resolved = id().service() != null || id().container() != null;
            if (!resolved && !NullOrEmpty.nullOrEmpty(maybePDBIdentifier)) {
                String serviceNameSuffix = serviceNameSuffix();
                if (serviceNameSuffix != null) {

                    StringBuilder b = new StringBuilder();
                    b.append(maybePDBIdentifier);
                    b.append(serviceNameSuffix);
                    String fullyQualifiedServiceName = b.toString();
                    DataSourceTarget pdbPool = modify().service(fullyQualifiedServiceName).build();
                    return checkValidity(maybePDBIdentifier, pdbPool);

                } else if (supportsContainerSwitch()) {

                    // The container name is upper-cased before use, so "sales" and "Sales" reach
                    // the same container.
                    DataSourceTarget pdbPool = modify().container(maybePDBIdentifier.toUpperCase()).build();
                    return checkValidity(maybePDBIdentifier, pdbPool);

                }
            }
        }
        return null;
    }


    @Override
    public boolean supportsSchemaResolution() {
        Log log = deps.log();
        try {
            ConnectionDescriptor descriptor = dataSourceConnection().descriptor();
            // A PLSQL pool also counts as supporting schema resolution when an APEX_LISTENER
            // variant of the same identifier is present.
            return descriptor.supportsSchemaResolution() || resolvePLSQLChildrenViaApexListener();
        } catch (SQLException e) {
            // A failed lookup is treated as not supporting schema resolution
            log.fine(e);
        }
        return false;
    }

    @Override
    public Validity validity() {
        return validity(id()).validity();
    }

    @Override
    protected PoolDataSource dataSource() throws SQLException {
        return pool().dataSource();
    }


    private ResolvedTarget checkValidity(String maybePDBIdentifier, DataSourceTarget pdbPool) {
        // VALID yields the resolved target and NOT_PRESENT yields null. Any other state rethrows a
        // ConnectionPoolException so that pool failures reach the caller; other errors are logged
        // at fine and treated as no match.
        switch (pdbPool.validity()) {
        case VALID:
            return resolved(maybePDBIdentifier, pdbPool);
        case NOT_PRESENT:
            deps.log().fine("No PDB named: " + pdbPool.id() + " exists");
            return null;
        default:
            Throwable error = pdbPool.error();
            if (error instanceof ConnectionPoolException) {
                throw pdbPool.errorAs(ConnectionPoolException.class);
            }
            deps.log().fine("Error accessing PDB named: " + pdbPool.id());
            deps.log().fine(error);
            return null;
        }
    }

    private DataSourceConnection dataSourceConnection() throws SQLException {
        DatabasePool pool = pool();
        Log log = deps.log();
        // A new wrapper is built on every call around whatever pool the provider returns at that
        // moment.
        DataSourceConnection dataSourceConnection = new DataSourceConnection(log, pool, id());
        return dataSourceConnection;
    }

    private boolean resolvePLSQLChildrenViaApexListener() {
        if (PoolType.PLSQL == id().poolType()) {
            DataSourceTarget apexListener = modify().poolType(PoolType.APEX_LISTENER).build();
            return apexListener.isPresent();
        }
        return false;
    }

    private final String serviceNameSuffix() {
        SecureConfiguration conf = conf();
        if (conf != null) {
            // Returns null when the key is unset, which makes resolve fall back to a container
            // switch.
            String value = conf.get("db.serviceNameSuffix");
            return value;
        }
        return null;
    }

    private boolean supportsContainerSwitch() {
        Log log = deps.log();
        try {
            // Any failure while building the descriptor is logged and counts as no
            // container-switch support.
            return dataSourceConnection().descriptor().supportsContainerSwitch();
        } catch (ConnectionPoolException | SQLException e) {
            log.fine(e);
            return false;
        }
    }

    private MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
        return deps.dataSources().validity(id);
    }

    // Builder
    public static Builder builder(Dependencies deps, String pool) {
        // The starting identifier has only the pool name set, so later setters fill in the rest
        // and make build create a new target.
        DataSourceTargetImpl existing = new DataSourceTargetImpl(deps, DataSourceIdentifier.builder(pool).build());
        return new Builder(deps, existing);
    }

    static class Builder implements DataSourceTarget.Builder {

        private final DataSourceIdentifier.Builder connection;
        private final Dependencies deps;
        private final DataSourceTargetImpl existing;

        private Builder(Dependencies deps, DataSourceTargetImpl existing) {
            Objects.requireNonNull(deps);
            Objects.requireNonNull(existing);

            this.deps = deps;
            this.existing = existing;
            this.connection = existing.id().modify();
        }

        @Override
        public DataSourceTarget build() {
            // Without modification the existing target is reused rather than copied.
            if (this.connection.isModified()) {
                return new DataSourceTargetImpl(this.deps, this.connection.build());
            }
            return this.existing;
        }

        @Override
        public Builder container(String container) {
            this.connection.container(container);
            return this;
        }

        @Override
        public Builder pool(String pool) {
            this.connection.pool(pool);
            return this;
        }

        @Override
        public Builder poolType(PoolType poolType) {
            this.connection.poolType(poolType);
            return this;
        }

        @Override
        public Builder schema(String schema) {
            this.connection.schema(schema);
            return this;
        }

        @Override
        public Builder schema(String schema, TextSecret secret) {
            this.connection.schema(schema, secret);
            return this;
        }

        @Override
        public Builder schemaType(SchemaType schemaType) {
            this.connection.schemaType(schemaType);
            return this;
        }

        @Override
        public Builder service(String service) {
            this.connection.service(service);
            return this;
        }

    }

    /**
     * Holds providers rather than instances, and calls get on them at each use.
     */
    static class Dependencies {

        private final Provider<DataSourceProvider> dataSources;
        private final Provider<Log> log;
        private final Provider<ProcessedConfigurationSettingsProvider> processedConfigurationSettingsProvider;

        Dependencies(Provider<Log> log, Provider<DataSourceProvider> dataSources, Provider<ProcessedConfigurationSettingsProvider> processedConfigurationSettingsProvider) {
            this.log = log;
            this.dataSources = dataSources;
            this.processedConfigurationSettingsProvider = processedConfigurationSettingsProvider;
        }

        public Log log() {
            return this.log.get();
        }

        public ProcessedConfigurationSettingsProvider processedConfigurationSetingsProvider() {
            return this.processedConfigurationSettingsProvider.get();
        }

        SecureConfiguration conf(DataSourceIdentifier id) {

            try {
                // When a ConnectionPoolException implements HasConfiguration, its configuration is
                // returned so the target can still expose settings after a failed pool lookup. Any
                // other failure is logged at fine and gives null.
                return dataSources().dataSource(id).conf();
            } catch (ConnectionPoolException e) {
                if (e instanceof HasConfiguration) {
                    return ((HasConfiguration) e).conf();
                }
                log.get().fine(e);
                return null;
            } catch (Throwable t) {
                log.get().fine(t);
                return null;
            }
        }

        private DataSourceProvider dataSources() {
            return this.dataSources.get();
        }

    }

}
