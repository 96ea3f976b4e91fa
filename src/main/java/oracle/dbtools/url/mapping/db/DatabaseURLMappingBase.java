/*
 * Maps incoming servlet requests onto a database pool, a pluggable database under it, or a schema
 * inside either, and prepares the per-request services those targets need. resolve and child
 * narrow a pool-only mapping by the first path segment, trying a PDB prefix first and then a
 * schema alias, and resolvePLSQLGatewayCall then routes matching requests to the PL/SQL gateway.
 * addServices authenticates the request and injects a connection chosen by ConnectionSchemaType.
 * It may then resume a sessionless transaction, layer a schema override onto the pool
 * configuration, and set DeepSec, crypto key and identity domain services. A PL/SQL gateway proxy
 * user, loaded through an AtomicLoader bound to this mapping's target, is shared by every gateway
 * mode check, and all fields are final, so variants are always produced through modify() builders.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.deepsec.DeepSecConnectionContextApplier;
import oracle.dbtools.auth.deepsec.DeepSecOAuthTokenConfig;
import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainConstraint;
import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.auth.settings.DeepSecMode;
import oracle.dbtools.auth.settings.JWTProfileMode;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.ApexAvailability;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.EnvironmentDescriptor;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadata;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataLoader;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.AllConnectionsInUseException;
import oracle.dbtools.common.jdbc.ConfigurationIsTemplateException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchema;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationResult;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.MaybeInjectable;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.dispatch.DispatcherRequest;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.NotAuthorizedOrNotFoundException;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.SessionlessTransactionException;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.URLMappingMessages;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.jdbc.driver.OracleConnection;
import oracle.ucp.jdbc.LabelableConnection;

/**
 * Base for database-backed URL mappings; subclasses supply the concrete builder returned by
 * modify(), and equality extends the superclass comparison with the schema and target fields.
 */
public abstract class DatabaseURLMappingBase extends URLMappingBase implements DatabaseURLMapping {

    /**
     * Shared collaborators read on almost every call: the log, schema lookup, request mappers,
     * connection type patterns, crypto key provider, schema override, JWT profile cache and
     * database authentication; transient keeps it out of Java serialization.
     */
    protected final transient DatabaseURLMappingDependencies deps;

    /**
     * Pool, and possibly schema, that this mapping resolves to; its id() supplies the pool type,
     * schema name, schema type and container that drive most branching below.
     */
    protected final DataSourceTarget target;

    /**
     * PLSQL gateway user for a given DataSourceTarget and a specific configuration. We invoke a query 
     * to check if the PL/SQL gateway is operating in proxied mode or direct mode and get the proxy
     * user if this is the case.
     */
    private final AtomicLoader<String> plsqlGatewayUser;

    /**
     * Built once from the target in the constructor; it is injected as a service for each request
     * and is also read by the proxy user loader to learn whether ApexAvailability is AVAILABLE.
     */
    private final EnvironmentDescriptor environmentDescriptor;
    
    /**
     * Null for pool-only mappings; when set it carries the identity domain, base path alias,
     * workspace identifier and crypto keys used by the injection steps.
     */
    private final SchemaTarget schema;
    
    /** Default plsql gateway proxy user if none is set in the ords-specific 
     * configuration attributes */
    private static final String DEFAULT_PROXY_PLSQL_GATEWAY_USER="APEX_PUBLIC_USER";

    /** Transaction id header or request parameter name */
    private static final String TRANSACTION_ID_ATTRIBUTE = "x-ords-sessionless-transaction-id";

    // Transaction with specified id not found
    public static final int TRANSACTION_NOT_FOUND_ERROR = 26218;
    // Sessionless transactions are unsupported
    public static final int SESSIONLESS_TRANSACTION_UNSUPPORTED = 26207;
    
    /**
     * The loader receives the same target and descriptor as the mapping itself, so the proxy user
     * it produces always belongs to this mapping's target configuration.
     */
    protected DatabaseURLMappingBase(final DatabaseURLMappingDependencies deps, final RequestMapper mapper, final DataSourceTarget target, final SchemaTarget schema) {
        super(mapper);
        this.deps = deps;
        this.target = target;
        this.schema = schema;
        this.environmentDescriptor = new EnvironmentDescriptor(target);
        this.plsqlGatewayUser = new AtomicLoader<>(new PlsqlGatewayProxyUserLoader(target, environmentDescriptor));
    }

    /**
     * Narrows this mapping by one path prefix and returns null when the prefix is null or matches
     * nothing. A prefix that the target resolves as a PDB wins; otherwise, on a valid target that
     * supports schema resolution, the prefix is looked up as a schema alias. For example, a prefix
     * "hr" unknown to target.resolve but known to the schema lookup yields a mapping whose mapper
     * gains base path "hr" and whose schema is merged with the current one.
     */
    @Override
    @SuppressWarnings("squid:S1847")
    public DatabaseURLMapping child(final String prefix) {
        if (prefix != null) {
            final RequestMapper mapper = this.mapper();
            final DataSourceTarget.ResolvedTarget resolved = target.resolve(prefix);
            if (resolved != null) {
                final DataSourceTarget pdbPool = resolved.target();
                // The PDB mapper takes the resolved base path and is flagged through pdbMapping(),
                // while the PDB pool replaces the target and the schema is left as it was.
                final RequestMapper pdbMapper = mapper.modify().basePath(resolved.basePath()).pdbMapping().build();
                final DatabaseURLMapping pdb = modify().mapper(pdbMapper).target(pdbPool).build();
                return pdb;
            }
            if (target.isValid() && target.supportsSchemaResolution()) {
                final Log log = deps.log;
                final SchemaTargets schemas = deps.schemas;
                final String schemaAlias = prefix;
                try {
                    if (schemaAlias != null) {
                        final SchemaTarget schema = schemas.schemaTarget(target(), schemaAlias);
                        if (schema != null) {
                            final RequestMapper schemaMapper = mapper.modify().basePath(schemaAlias).build();
                            // merge carries this mapping's identity domain onto the newly
                            // looked-up schema, so access constraints survive the narrowing.
                            final SchemaTarget merged = merge(schema(), schema);
                            final DatabaseURLMapping schemaMapping = modify().mapper(schemaMapper).schema(merged).build();
                            return schemaMapping;
                        }
                    }
                } catch (final ConnectionPoolException e) {
                    // A lookup failure that reports the schema does not exist is an ordinary miss
                    // and leads to the null return; any other pool failure is surfaced as
                    // TargetNotAvailableException.
                    final ServiceUnavailableError error = e.error();
                    if (error.isDoesNotExist()) {
                        log.finest(e);
                    } else {
                        throw new TargetNotAvailableException(e);
                    }
                    // fall thru and return null
                }
            }
        }
        return null;
    }
    
    /**
     * Compares the superclass fields through super.equals and then the schema and target, using
     * Objects.equals so that null schemas compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof final DatabaseURLMappingBase other)) {
            return false;
        }
        return Objects.equals(schema, other.schema) && Objects.equals(target, other.target);
    }
    
    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same two fields that equals compares, so equal
        // mappings always hash alike.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(schema, target);
        return result;
    }
    
    /**
     * Covariant return type that lets callers chain schema(...) and target(...) on the builder
     * without casting.
     */
    @Override
    public abstract BuilderBase modify();

    /**
     * Applies only the PL/SQL gateway redirection step, with no PDB or schema resolution, so for a
     * legacy pool it can return null just as resolvePLSQLGatewayCall does.
     */
    @Override
    public DatabaseURLMapping normalize(final ServletRequest request) {
        return resolvePLSQLGatewayCall(this, request);
    }
    
    /**
     * Resets the schema type to UNKNOWN and clears the workspace identifier, base path and crypto
     * keys, so the next resolve() takes its UNKNOWN branch and looks the schema up again; mappings
     * without a schema defer to the superclass.
     */
    @Override
    public URLMapping refresh() {
        SchemaTarget schema = schema();
        if (schema != null) {
            // Reset the resolved schema details so they are looked up again
            final SchemaTarget unknown = schema.modify().schemaType(SchemaType.UNKNOWN).apexWorkspaceIdentifier(null).basePath(null).cryptoKeys(null).build();
            final DatabaseURLMapping refreshed = modify().schema(unknown).build();
            return refreshed;
        }
        return super.refresh();
    }
    
    /**
     * Picks the most specific mapping for the request through three exclusive branches, then
     * always applies PL/SQL gateway routing. A pool-only mapping tries a PDB prefix and then a
     * schema alias. An unresolved schema type either resolves through the schema lookup or, when a
     * container is present, first tries an alias override. A known type with a container only
     * tries the alias override. resolveSchemaType may return null, and resolvePLSQLGatewayCall
     * passes that null through, so callers can receive null.
     */
    @Override
    public URLMapping resolve(final ServletRequest request) throws TargetNotAvailableException {
        final Log log = deps.log;
        DatabaseURLMapping chosen = this;
        // For POOL mapping, potentially defer to a more specific PDB mapping/schema resolution
        final RequestMapper mapper = mapper();
        if (isPoolOnlyMapping(this)) {
            // 1. If the first path segment matches a PDB mapping, then
            // resolve to a corresponding PDB mapping.
            final DatabaseURLMapping pdbMapping = checkPDBMapping(mapper, target, request);
            if (pdbMapping == null) {
                // 2. If the first path segment matches a schema alias, then
                // resolve to the corresponding schema mapping.
                final ServletRequest modified = modified(mapper, request);
                final String schemaAlias = firstPathSegment(modified);
                final DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, target, schemaAlias);
                if (schemaMapping != null) {
                    chosen = schemaMapping;
                }
            } else {
                log.finest("mapped as PDB mapping");
                chosen = pdbMapping;
            }
        } 
        // the schema type has not been resolved yet
        else if (SchemaType.UNKNOWN == schemaType(target)) {
            // Without a container there is nothing an alias could override, so only the configured
            // schema's type is looked up.
            final DataSourceIdentifier id = id();
            if (id.container() == null) {
                // if there is no container then we only have a non-container aware schema to consider
                chosen = resolveSchemaType(this);
            }
            else {
                final ServletRequest modified = modified(mapper, request);
                // The schema is cleared so that the alias is looked up against the pool itself
                // rather than the schema this mapping already names.
                final DataSourceTarget poolOnly = target.modify().schema(null).build();
                final String schemaAlias = firstPathSegment(modified);
                final DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
                if (schemaMapping == null) {
                    chosen = resolveSchemaType(this);
                }
                else {
                    chosen = schemaMapping;
                }
            }
        }
        // if the schemaType is known, we can still have container aware
        // mapping, check for a schema override
        else if (id().container() != null) {
            final ServletRequest modified = modified(mapper, request);
            final DataSourceTarget poolOnly = target.modify().schema(null).build();
            final String schemaAlias = firstPathSegment(modified);
            final DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
            if (schemaMapping != null) {
                chosen = schemaMapping;
            }
        }
        // and connection for plsql gw
        chosen = resolvePLSQLGatewayCall(chosen, request);
        if (chosen != this) {
            log.finest("Resolved partial url mapping: " + this + " to: " + chosen);
        }
        return chosen;
    }

    /**
     * Resolve the schema type of this URL mapping
     * @return a more specific representation of the mapping type
     */
    @Override
    public DatabaseURLMapping resolveSchemaType() {
        final DataSourceIdentifier id = id();
        // check for a schema that has not already been 
        // resolved against a schema type
        if (id.schema() != null && id.schemaType() == SchemaType.UNKNOWN) {
            return resolveSchemaType(this);
        }
        return this;
    }

    /**
     * Fills the per-request service scope, and the order of steps matters. Authentication runs
     * first because the connection choice and the DeepSec identity depend on the authenticated
     * schema. The connection is injected before the sessionless transaction is resumed and before
     * the schema override reads its configuration through it. The effective configuration must
     * exist before DeepSec is configured. Any RuntimeException or SQLException closes the pool
     * injector before propagating, with SQLException wrapped in RuntimeException.
     */
    @Override
    protected void addServices(final ServletRequest request, final Services.Builder services) {
        final Log log = deps.log;
        final ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;
        // The normalized request, whose first segment may be lowercased, is used for every step
        // below except handleSessionlessTransaction, which reads the transaction id from the
        // original request.
        final ServletRequest req = normalizeRequestUri(request, target.id().poolType());
        final SchemaTarget schema = schema();
        final DataSourceTarget pool = target(req);
        final boolean matchesPLSQLRequest = matchesPLSQLRequest(req);
        // The injector builds its DeepSec context lazily from the request, and is published on the
        // request under DeepSecConnectionContextApplier.ATTRIBUTE_NAME so that the connection
        // context applier can find it.
        final PoolInjector poolInjector = new PoolInjector(log, pool, services,
                () -> DeepSecRequestContext.fromRequest(req));
        req.setAttribute(DeepSecConnectionContextApplier.ATTRIBUTE_NAME, poolInjector);
        try {
            // Attempt to authenticate the request against the database
            final JDBCAuthenticationResult authenticationResult = authenticateSchema(req, pool);
            // An UNKNOWN result is not registered, so the InstanceLocator lookup in
            // authenticateSchema only ever reuses a result that actually authenticated or
            // rejected.
            if (authenticationResult.getAuthResult() != JDBCAuthenticationResult.AuthResult.UNKNOWN) {
                // Let the authentication result propagate to be used for caching per request
                services.set(JDBCAuthenticationResult.class, authenticationResult);
            }
            // Calling the proxy user getter here makes its loader run before any connection is
            // injected for this request.
            getEnvironmentDescriptor();
            // Pre-fetch the plsql gateway proxy user
            getPlsqlGatewayProxyUser();
            
            // Inject a connection for the connection schema type matching the request
            final ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(mapper().modified(req));
            final Connection conn = injectConnectionSchemaType(poolInjector, pool, connectionType, authenticationResult.getAuthenticatedSchema(), isRestEnabledSqlRequest(req));
            
            // Resume a sessionless transaction if a transaction id is provided
            final int sessionlessTransactionTimeout = getSessionlessTransactionTimeout(pool);
            handleSessionlessTransaction(request, conn, sessionlessTransactionTimeout);

            final SecureConfiguration conf = injectConfigurationWithSchemaOverride(req, services, pool, matchesPLSQLRequest, conn);
            final JDBCAuthenticatedSchema authenticatedSchema = authenticationResult.getAuthenticatedSchema();
            // A REST schema exists when the pool itself names a schema or when database
            // authentication produced one; only such non-PL/SQL requests are DeepSec eligible.
            final boolean hasRestSchema = pool.id().schema() != null || authenticatedSchema != null;
            final DataSourceIdentifier effectiveIdentity = effectiveDeepSecIdentity(id(), authenticatedSchema);
            services.set(DataSourceIdentifier.class, effectiveIdentity);
            // Request DeepSec context must be set only for mappings eligible
            // for DeepSec.
            configureDeepSec(req, pool.conf(), conf, conn, !matchesPLSQLRequest && hasRestSchema, effectiveIdentity);
            
            if (matchesPLSQLRequest) {
                // prime the PL/SQL Gateway connection
                injectPLSQLGatewayConnection(services, authenticationResult.getAuthenticatedSchema(), poolInjector);    
            }
            final SchemaType type = schemaType(target);
            // Schema types that need crypto keys fail the request when the keys cannot be
            // obtained: an exhausted pool becomes TooManyRequestsException, and null keys become
            // IllegalStateException, which the RuntimeException handler below turns into closing
            // the injector. Other types mark CryptoKeys as ignored.
            if (type != null && type.requiresCryptoKeys()) {
                final CryptoKeys cryptoKeys;
                try {
                    cryptoKeys = deps.cryptoKeysProvider.getSchemaCryptoKeys(target);
                } catch (final AllConnectionsInUseException e) {
                    final Iterable<Reason> reasons = Reason.reasons(e.getMessage(), e);
                    throw new TooManyRequestsException(e.getCause(), reasons);
                }
                if (cryptoKeys == null) {
                    log.warning("Failed to fetch Crypto Keys when required, removing dependent services.");
                    throw new IllegalStateException();
                }
                services.set(CryptoKeys.class, cryptoKeys);
            } else {
                services.ignore(CryptoKeys.class);
            }
            // Tenant-aware schema types additionally receive the workspace identifier under the
            // named workspace constraint.
            if (type != null && type.hasTenantIdentifier()) {
                injectApexWorkspaceDependencies(services);
            }
            if (schema != null) {
                // inject the mapped schema's alias (if any)
                req.setAttribute(DispatcherRequest.MAPPED_SCHEMA_ALIAS, schema.basePath());
            }
            // The realm is resolved from the effective configuration, so a schema override can
            // supply its own security.basic.realm.
            final String authenticationRealm = authenticationRealm(target.id(), conf);
            injectPLSQLAuthenticationChallenge(services, authenticationRealm);
            injectIdentityDomainConstraint(services);
            injectURLMappingTargetIdentifer(services);
        } catch (final RuntimeException e) {
            poolInjector.close();
            throw e;
        } catch (final SQLException e) {
            poolInjector.close();
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the duration string and converts it to whole seconds, so the default "60s" yields 60.
     */
    protected final int getSessionlessTransactionTimeout(DataSourceTarget pool) {
        return (int) TimeDuration.parse(pool.conf().get("jdbc.sessionlesstxn.timeout", "60s")).convertTo(TimeUnit.SECONDS);
    }

    /**
     * Injects the connection the request needs and returns it for the sessionless transaction and
     * schema override steps, or null when nothing is injected. A pool with no schema that injects
     * connections, on a non-default connection type and a non-EMBEDDED pool, is routed to an
     * administrator-type connection. Otherwise an injecting, non-template target gets its default
     * connection, deferred for REST-enabled SQL requests. A pool using request credentials with an
     * authenticated schema gets a default connection qualified only as Connection. The CDB checks
     * use this mapping's target, not the pool argument.
     */
    private Connection injectConnectionSchemaType(final PoolInjector poolInjector,
                                         final DataSourceTarget pool,
                                         final ConnectionSchemaType connectionType,
                                         final JDBCAuthenticatedSchema authenticatedSchema,
                                         final boolean restEnabledSqlRequest) throws SQLException {
        final Log log = deps.log;
        final MaybeInjectable injectable = injectable(pool);
        final boolean injectsConnection = injectable.injectsConnection();
        if (pool.id().schema() == null && injectsConnection && connectionType != null && ConnectionSchemaType.DEFAULT != connectionType
                && pool.id().poolType() != PoolType.EMBEDDED) {
            switch (connectionType) {
                // Chooses by database kind: a DIRECT schema type uses the default connection, a
                // CDB gets the CDB administrator and anything else the administrator. A
                // SQLException while describing the connection is logged at fine level and yields
                // no connection.
                case TARGET_BASED_ADMINISTRATOR:
                    try {
                        if (SchemaType.DIRECT.equals(target.id().schemaType())){
                            return poolInjector.inject(ConnectionSchemaType.DEFAULT, injectable.injectionConstraints());
                        }else if (target.connectionDescriptor().isCDB()) {
                            return poolInjector.inject(ConnectionSchemaType.CDB_ADMINISTRATOR,
                                    NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT);
                        } else {
                            return poolInjector.inject(ConnectionSchemaType.ADMINISTRATOR,
                                    NamedConnections.NAMED_ADMIN_CONSTRAINT);
                        }
                    } catch (SQLException e) {
                        log.fine("SQLException thrown while attempting to determine if the URL maps to a CBD for " +
                                "TARGET_BASED_ADMINISTRATOR connection. " + e.getMessage());
                        return null;
                    }
                case CDB_ADMINISTRATOR:
                    // The CDB check runs eagerly here, so a non-CDB target is rejected with
                    // ForbiddenException before any connection is requested.
                    checkCorrectConnectionType(true);
                    return poolInjector.injectDeferred(() -> pool.getConnection(ConnectionSchemaType.CDB_ADMINISTRATOR),
                            NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT);
                case ADMINISTRATOR:
                    // a pool with a DIRECT schema type uses its default connection
                    if (SchemaType.DIRECT.equals(target.id().schemaType())) {
                        return poolInjector.inject(ConnectionSchemaType.DEFAULT, injectable.injectionConstraints());
                    }
                    break;
                default:
                    break;
            }
            // ADMINISTRATOR on a non-DIRECT target and any other non-default type end here; the
            // non-CDB check runs inside the deferred supplier, so it only fires when the
            // connection is actually requested.
            return poolInjector.injectDeferred(
                    () -> {
                        checkCorrectConnectionType(false);
                        return pool.getConnection(ConnectionSchemaType.ADMINISTRATOR);
                    },
                    NamedConnections.NAMED_ADMIN_CONSTRAINT);
        } else if (injectsConnection && !isTemplate(target)) {
            // REST-enabled SQL requests defer obtaining the default connection until it is first
            // needed; all other requests inject it at once.
            if (restEnabledSqlRequest) {
                return poolInjector.injectDeferred(() -> pool.getConnection(ConnectionSchemaType.DEFAULT), ConnectionSchemaType.DEFAULT,
                        injectable.injectionConstraints());
            } else {
                return poolInjector.inject(ConnectionSchemaType.DEFAULT, injectable.injectionConstraints());
            }
        } else if (pool.useRequestCredentials() && authenticatedSchema != null) {
            return poolInjector.inject(ConnectionSchemaType.DEFAULT, new LinkedHashSet<>(Arrays.asList(TypeQualifier.provides(Connection.class))));
        }
        return null;
    }

    /**
     * Resume a sessionless transaction if a transaction id header or request parameter is provided
     * @param request The HTTP request
     * @param conn The JDBC connection to be used for the transaction
     * @param timeoutInSeconds The timeout in seconds
     */
    private void handleSessionlessTransaction(final ServletRequest request, final Connection conn, int timeoutInSeconds) {
        final String gtridStr = getTransactionId(request);
        if (NullOrEmpty.nullOrEmpty(gtridStr)) {
            return;
        }
        
        try {
            final byte[] gtrid = parseTransactionId(gtridStr);
            final OracleConnection oracleConn = JDBCTypes.downcast(conn, OracleConnection.class);
            oracleConn.resumeTransaction(gtrid, timeoutInSeconds);
            // Set autocommit to false and ping immediately
            oracleConn.setAutoCommit(false);
            oracleConn.pingDatabase();
            // Label the connection as taking part in a sessionless transaction
            final LabelableConnection labelableConn = JDBCTypes.downcast(conn, LabelableConnection.class);
            labelableConn.applyConnectionLabel("sessionless", "true");
            // Store the gtrid on the request
            request.setAttribute(TRANSACTION_ID_ATTRIBUTE, gtrid);
        } catch (final SQLException e) {
            throw new SessionlessTransactionException(e);
        }
    }

    /**
     * Get the transaction ID from either the request parameter or the header
     * @param request The HTTP request
     * @return The transaction ID string, or null if not found
     */
    private String getTransactionId(final ServletRequest request) {
        String gtridStr = request.getParameter(TRANSACTION_ID_ATTRIBUTE);
        if (gtridStr == null && request instanceof HttpServletRequest) {
            gtridStr = ((HttpServletRequest) request).getHeader(TRANSACTION_ID_ATTRIBUTE);
        }
        return gtridStr;
    }

    /**
     * Parse and validate a transaction ID string into a byte array
     * @param transactionIdString The hex-encoded transaction ID string
     * @return The parsed byte array
     * @throws BadRequestException if the transaction ID is invalid or malformed
     */
    private byte[] parseTransactionId(final String transactionIdString) throws BadRequestException {
        if (transactionIdString == null || transactionIdString.isEmpty() || !isValidHex(transactionIdString)) {
            throw new BadRequestException();
        }

        return HexFormat.of().parseHex(transactionIdString);
    }

    /**
     * Check if a string is a hex string
     * @param hexString The string to check
     * @return true if the string is a hex string, false otherwise
     */
    private boolean isValidHex(final String hexString) {
        try {
            HexFormat.of().parseHex(hexString);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Builds the configuration for the request and returns the effective configuration used for
     * the realm and for DeepSec. A schema override applies only when the pool does not use request
     * credentials and an override source is present, and it reads its settings through the
     * injected connection. A non-empty override is layered onto both the settings and the
     * processed snapshot; an empty or null one leaves the pool configuration unchanged. The
     * environment descriptor and processed settings are always injected.
     */
    private SecureConfiguration injectConfigurationWithSchemaOverride(final ServletRequest request,
                                                       final Services.Builder services,
                                                       final DataSourceTarget pool,
                                                       final boolean matchesPLSQLRequest,
                                                       final Connection conn) {
        final SecureConfiguration conf = pool.conf();
        SecureConfiguration effectiveConf = conf;
        Objects.requireNonNull(conf);
        ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot = pool.processedConfigurationSnapshot();
        ConfigurationSettings settings = new ConfigurationSettings(deps.log, conf);
        if (!pool.useRequestCredentials() && deps.schemaOverride != null) {
            final SecureConfiguration schemaOverrideConf = deps.schemaOverride.conf(target, conn);
            effectiveConf = effectiveConfiguration(conf, schemaOverrideConf);
            if (schemaOverrideConf != null && !schemaOverrideConf.isEmpty()) {
                settings = settings.override(schemaOverrideConf);
                processedConfigurationSnapshot = processedConfigurationSnapshot.overrideWith(deps.schemaOverride.parseConf(schemaOverrideConf), deps.log);
            }
        }

        services.set(EnvironmentDescriptor.class, getEnvironmentDescriptor());
        settings.injectProcessed(services, processedConfigurationSnapshot);
        return effectiveConf;
    }

    /**
     * Sets the request's DeepSec context according to the mode. Ineligible requests get a context
     * from the effective configuration with the flag false. DISABLED sets nothing, and POOL uses
     * the pool configuration with the flag true. Any other mode needs both schema profile mode and
     * DeepSec enabled in the effective configuration, and then the schema's JWT profile is loaded
     * through the connection, cached per identity. When the profile yields no token, the cache
     * entry is invalidated so the next request reloads it, but this request still receives a
     * context built from that profile.
     */
    private void configureDeepSec(final ServletRequest request,
                                  final SecureConfiguration poolConf,
                                  final SecureConfiguration effectiveConf,
                                  final Connection connection,
                                  final boolean eligibleRequest,
                                  final DataSourceIdentifier identity) throws SQLException {
        if (!eligibleRequest) {
            DeepSecRequestContext.from(request, effectiveConf, false);
            return;
        }
        final DeepSecMode mode = deepSecMode(poolConf);
        if (mode == DeepSecMode.DISABLED) {
            return;
        }
        if (mode == DeepSecMode.POOL) {
            DeepSecRequestContext.from(request, poolConf, true);
            return;
        }
        if (schemaProfileMode(effectiveConf) && schemaDeepSecEnabled(effectiveConf)) {
            final SchemaJWTProfileMetadata profile = deps.schemaJWTProfiles.get(identity,
                    new SchemaJWTProfileMetadataLoader(deps.log, connection));
            final DeepSecOAuthTokenConfig runtimeOAuth = DeepSecOAuthTokenConfig.database(profile.dbAccessTokenEndpoint(),
                    profile.dbAccessCredentialName(), profile.dbAccessScope());
            if (!runtimeOAuth.hasToken()) {
                deps.schemaJWTProfiles.invalidate(identity);
            }
            DeepSecRequestContext.fromSchemaProfile(request, runtimeOAuth.tokenEndpoint(),
                    runtimeOAuth.credentialName(), runtimeOAuth.scope());
        }
    }
    
    /**
     * A null pool configuration counts as DISABLED; otherwise security.jwt.profile.deepsec.mode is
     * read with the AuthSettings default.
     */
    private static DeepSecMode deepSecMode(final SecureConfiguration poolConf) {
        return poolConf == null ? DeepSecMode.DISABLED : DeepSecMode.fromValue(poolConf.get("security.jwt.profile.deepsec.mode",
                AuthSettings.DEFAULT_JWT_PROFILE_DEEPSEC_MODE.getValue()));
    }

    /**
     * The database-authenticated schema's own target identity takes precedence, so profile caching
     * and DeepSec follow the authenticated user rather than the mapping's identity.
     */
    static DataSourceIdentifier effectiveDeepSecIdentity(final DataSourceIdentifier mappingIdentity,
                                                         final JDBCAuthenticatedSchema authenticatedSchema) {
        return authenticatedSchema == null ? mappingIdentity : authenticatedSchema.target().id();
    }

    /**
     * True only for a non-null configuration whose security.jwt.profile.deepsec.enabled setting
     * parses to Boolean TRUE; a missing key uses the AuthSettings default.
     */
    private static boolean schemaDeepSecEnabled(final SecureConfiguration conf) {
        return conf != null && Boolean.TRUE.equals(PrimitiveTypes.valueOf(
                conf.get("security.jwt.profile.deepsec.enabled",
                        AuthSettings.DEFAULT_JWT_PROFILE_DEEPSEC_ENABLED.toString()), Boolean.class));
    }

    /**
     * Compares security.jwt.profile.mode case-insensitively with the SCHEMA value, so "schema" and
     * "SCHEMA" both match.
     */
    private static boolean schemaProfileMode(final SecureConfiguration conf) {
        return conf != null && JWTProfileMode.SCHEMA.getValue().equalsIgnoreCase(conf.get(
                "security.jwt.profile.mode", AuthSettings.DEFAULT_JWT_PROFILE_MODE.getValue()));
    }

    /**
     * Returns the pool configuration itself when there is nothing to override; otherwise it builds
     * a new map that adds the pool entries first and the override entries after them.
     */
    private static SecureConfiguration effectiveConfiguration(final SecureConfiguration poolConf,
                                                              final SecureConfiguration schemaOverrideConf) {
        if (schemaOverrideConf == null || schemaOverrideConf.isEmpty()) {
            return poolConf;
        }
        return ConfigurationMap.builder().add(poolConf).add(schemaOverrideConf).build();
    }

    /**
     * Recognises the REST-enabled SQL endpoints from the path info first and then from the request
     * URI with the context path removed. For example, context "/app" with URI "/app/_/sql/" gives
     * "/_/sql/", and after the trailing slash is stripped it matches. Requests that are not HTTP
     * never match.
     */
    static boolean isRestEnabledSqlRequest(final ServletRequest request) {
        if (!(request instanceof final HttpServletRequest httpRequest)) {
            return false;
        }
        final String pathInfo = UriRequest.uriRequest(httpRequest).getPathInfo();
        final String requestUri = httpRequest.getRequestURI();
        if (isRestEnabledSqlPath(pathInfo)) {
            return true;
        }
        final String contextPath = httpRequest.getContextPath();
        final String relativeRequestUri = contextPath != null && requestUri.startsWith(contextPath) ? requestUri.substring(contextPath.length()) : requestUri;
        return isRestEnabledSqlPath(relativeRequestUri);
    }

    /**
     * Strips a single trailing slash and then requires an exact match with "/_/sql" or
     * "/_/sql/export", so "/_/sql//" and "/_/sqlx" do not match.
     */
    private static boolean isRestEnabledSqlPath(final String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        final String normalized = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return "/_/sql".equals(normalized) || "/_/sql/export".equals(normalized);
    }

    /**
     * Authenticates against the database only when the container has set no user principal;
     * otherwise the result is UNKNOWN. A result already registered in the request's
     * InstanceLocator is reused, so the repeated calls from modify(request) and addServices
     * authenticate only once when that result exists. Otherwise the HTTP Basic credentials are
     * checked, and a null result maps to UNKNOWN. Pool failures become TargetNotAvailableException
     * and rejected credentials, signalled by IllegalArgumentException, become
     * UnauthorizedException. The request must be an HttpServletRequest because of the cast.
     */
    protected JDBCAuthenticationResult authenticateSchema(final ServletRequest request, final DataSourceTarget target) {
        final Log log = deps.log;
        final JDBCAuthenticatedSchemas authenticatedSchemas = deps.authenticatedSchemas;
        final HttpServletRequest req = (HttpServletRequest) request;
        if (req.getUserPrincipal() == null) {
            final InstanceLocator services = (InstanceLocator) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
            if (services != null) {
                final JDBCAuthenticationResult existing = Iterables.first(services.select(JDBCAuthenticationResult.class));
                if (existing != null) {
                    return existing;
                }
            }
            // authenticate with the HTTP Basic credentials of the request
            try {
                final CallbackHandler handler = new HttpBasicAuthentication(req);
                final JDBCAuthenticationResult result = authenticatedSchemas != null
                    ? authenticatedSchemas.authenticate(target, handler) : null;
                return result != null ? result : JDBCAuthenticationResult.unknown();
            } catch (final ConnectionPoolException e) {
                throw new TargetNotAvailableException(e);
            } catch (final IllegalArgumentException e) { // DB Auth authentication failure
                log.finest(e);
                throw new UnauthorizedException(null, null);
            }
        }
        return JDBCAuthenticationResult.unknown();
    }

    /**
     * A configured security.basic.realm is always used; without one, the product name serves as
     * the realm only when the PL/SQL gateway is enabled and jdbc.auth.enabled is true, otherwise
     * the result is null and no challenge is injected.
     */
    protected String authenticationRealm(final DataSourceIdentifier id, final SecureConfiguration conf) {
        final boolean dbAuthEnabled = databaseAuthenticationEnabled(conf);
        final String authenticationRealm = conf.get("security.basic.realm");
        if (authenticationRealm == null && isPLSQLGatewayEnabled() && dbAuthEnabled) {
            final String defaultRealm = Version.INSTANCE.getProductName();
            return defaultRealm;
        }
        return authenticationRealm;
    }

    /**
     * Pool-only mappings have no identity domain, so IdentityDomain.none() is returned rather than
     * null.
     */
    protected IdentityDomain identityDomain() {
        if (schema() == null) {
            return IdentityDomain.none();
        }
        return schema().identityDomain();
    }

    /**
     * The identity domain is always injected, but an authorization constraint is added only when a
     * domain is actually present.
     */
    protected void injectIdentityDomainConstraint(final Services.Builder builder) {
        final IdentityDomain identityDomain = identityDomain();
        builder.set(IdentityDomain.class, identityDomain);
        if (identityDomain.hasIdentityDomain()) {
            final AuthorizationConstraint constraint = new IdentityDomainConstraint(identityDomain);
            builder.add(AuthorizationConstraint.class, constraint);
        }
    }

    /**
     * The realm is injected under a String named security.basic.realm and only when a realm
     * exists.
     */
    protected void injectPLSQLAuthenticationChallenge(final Services.Builder builder, final String authenticationRealm) {
        if (authenticationRealm != null) {
            final TypeQualifier<String> constraint = TypeQualifier.named(String.class, "security.basic.realm");
            builder.set(constraint, authenticationRealm);
        }
    }

    /**
     * Decides, in order of precedence, whether the gateway is enabled. A PLSQL pool type is always
     * enabled. plsql.gateway.mode "direct" enables and "disabled" disables. "proxied" enables only
     * when a proxy user was found. Any other or missing mode falls back to plsql.gateway.enabled.
     * For example, no mode with enabled "true" gives true, while mode "disabled" with enabled
     * "true" gives false.
     */
    protected boolean isPLSQLGatewayEnabled() {
        if (target.id().poolType() == PoolType.PLSQL) {
            // if pool type is plsql just stick with that
            return true;
        }
        final String plsqlgwModeFromConf = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.mode", ""), String.class);
        if ("direct".equalsIgnoreCase(plsqlgwModeFromConf)) {
            return true;
        }
        if ("disabled".equalsIgnoreCase(plsqlgwModeFromConf)) {
            return false;
        }
        if ("proxied".equalsIgnoreCase(plsqlgwModeFromConf)) {
            // proxied mode is only enabled when a proxy user is found
            return !NullOrEmpty.nullOrEmpty(getPlsqlGatewayProxyUser());
        }
        // If the plsql gw mode is not set, fall back to the legacy plsql.gateway.enabled setting
        if (PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled", "false"), Boolean.class)) {
            return true;
        }
        return false;
    }

    private boolean isCDB() {
        return isCDB(target);
    }

    /**
     * Any SQLException while describing the connection is rethrown as IllegalStateException so
     * callers need not handle checked exceptions.
     */
    private static boolean isCDB(final DataSourceTarget target) {
        try {
            return target.connectionDescriptor().isCDB();
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only an invalid target whose reported error is ConfigurationIsTemplateException counts as a
     * template; an IllegalStateException from error() is read as no error and so not a template.
     */
    private static boolean isTemplate(final DataSourceTarget target) {
        if (!target.isValid()) {
            Throwable error = null;
            try {
                error = target.error();
            } catch (final IllegalStateException e) {
                // no error available, not a template
            }
            if (error instanceof ConfigurationIsTemplateException) {
                 return true;
            }
        }
        return false;
    }

    /**
     * Returns the loader's result: the configured user, the default user, an empty string when no
     * user applies, or null when the query failed with an unrecognised error, which is why callers
     * test it with nullOrEmpty.
     */
    protected String getPlsqlGatewayProxyUser() {
        return plsqlGatewayUser.get();
    }

    protected EnvironmentDescriptor getEnvironmentDescriptor() {
        return environmentDescriptor;
    }
    
    /**
     * Matches the gateway patterns against the request as this mapping's mapper sees it.
     */
    protected boolean matchesPLSQLRequest(final ServletRequest request) {
        final HttpServletRequest modified = mapper().modified(request);
        return PLSQLRequests.matches(modified);
    }
    
    /**
     * Keeps the looked-up metadata but copies the existing schema's identity domain onto it; when
     * there is no existing schema or no domain, the metadata is returned unchanged.
     */
    protected SchemaTarget merge(final SchemaTarget existing, final SchemaTarget metadata) {
        final IdentityDomain identityDomain = existing == null ? null : existing.identityDomain();
        if (identityDomain == null) {
            return metadata;
        }
        return metadata.modify().identityDomain(identityDomain).build();
    }

    @SuppressWarnings("squid:S1644")
    @Override
    protected ServletRequest modify(final ServletRequest request) {
        final ServletRequest req = normalizeRequestUri(request, target.id().poolType());
        // dispatcher requires identity domain
        final IdentityDomain identityDomain = identityDomain();
        final HttpServletRequest withIdentityDomain = IdentityDomains.instance().validateAndAddIdentityDomain(req, identityDomain);
        // use the DB authenticated schema as the request principal
        final JDBCAuthenticatedSchema authenticatedSchema = authenticateSchema(req, target).getAuthenticatedSchema();
        if (authenticatedSchema != null) {
            final HttpServletRequest withSchemaPrincipal = HttpRequests.getInstance().modify(req).principal(authenticatedSchema.principal()).build();
            return withSchemaPrincipal;
        }
        return withIdentityDomain;
    }

    @Override
    protected ServletResponseException onServletResponseException(final ServletRequest request, final ServletResponseException e) {
        final SchemaType schemaType = schemaType(target);
        if (e instanceof UnauthorizedException && (schemaType == null || !schemaType.requiresCryptoKeys())) {
            return e;
        } else if (matchesPLSQLRequest(request) && e instanceof NotAuthorizedOrNotFoundException) {
            final Services scope = services(request);
            final SecureConfiguration conf = scope.acquire(SecureConfiguration.class);
            final String realm = authenticationRealm(target.id(), conf);
            if (realm != null) {
                // challenge unauthenticated PL/SQL Gateway requests for credentials
                final HttpBasicChallengeConstraint constraint = new HttpBasicChallengeConstraint(realm);
                final HttpServletRequest req = (HttpServletRequest) request;
                final Principal principal = req.getUserPrincipal();
                if (!constraint.authorized(principal)) {
                    return new PlainUnauthorizedException(new UnauthorizedException(null, constraint.challenges()));
                }
            }
        }
        return super.onServletResponseException(request, e);
    }

    protected SchemaTarget schema() {
        return schema;
    }
    
    /**
     * Null marks a pool-only target, except that a DIRECT schema type counts even without a schema
     * name. For example, schema null with type DIRECT gives DIRECT, while schema null with any
     * other type gives null.
     */
    private SchemaType schemaType(final DataSourceTarget target) {
        return (target.id().schema() == null && !SchemaType.DIRECT.equals(target.id().schemaType())) ? null : target.id().schemaType();
    }

    /**
     * Rejects with ForbiddenException, using NOT_A_CDB or NOT_A_PDB, when the database kind
     * differs from the expected one; the ForbiddenException is not caught here, while a
     * SQLException from describing the connection becomes IllegalStateException.
     */
    private void checkCorrectConnectionType(final boolean cdbExpected) throws ForbiddenException{
        try {
            final boolean isCDB = target.connectionDescriptor().isCDB();

        if (cdbExpected && !isCDB) {
            throw new ForbiddenException(Reason.reason("url", new TranslatableMessage(URLMappingMessages.class, "NOT_A_CDB", "")));
        }
        if (!cdbExpected && isCDB) {
            throw new ForbiddenException(Reason.reason("url", new TranslatableMessage(URLMappingMessages.class, "NOT_A_PDB", "")));
        }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the target choice on the gateway mapping's own instance, which must be a
     * DatabaseURLMappingBase, and rebuilds only when the target object differs, so an unchanged
     * target returns the same mapping.
     */
    private DatabaseURLMapping checkHowToConnectToPLSQLGatewayUser(final DatabaseURLMapping plsqlMapping) {
        final DataSourceTarget target = plsqlMapping.target();
        final DataSourceTarget maybeModified = ((DatabaseURLMappingBase) plsqlMapping).checkHowToConnectToPLSQLGatewayUser();
        if (target == maybeModified) {
            return plsqlMapping;
        }
        return plsqlMapping.modify().target(maybeModified).build();
    }

    /**
     * Picks the target for gateway calls. An enabled gateway uses the proxy settings, which may
     * switch to the proxy user or drop the schema. A legacy PLSQL pool whose PLSQL pool is present
     * keeps its target. A pool-only mapping tries a direct connection, and anything else keeps
     * this target.
     */
    private DataSourceTarget checkHowToConnectToPLSQLGatewayUser() {
        final DataSourceIdentifier id = target.id();
        final String schema = id.schema();
        final boolean hasSchema = schema != null;
        if (isPLSQLGatewayEnabled()) {
            // use the plsql gateway proxy user if one is configured
            return setupPLSQLGatewayProxySettings();

        }
        final boolean isLegacyPool = id.poolType().isLegacy();
        final boolean plsqlPoolIsPresent = isLegacyPool && target.modify().poolType(PoolType.PLSQL).schema(null).build().isPresent();
        if (plsqlPoolIsPresent && PoolType.PLSQL == id.poolType()) {
            return target;
        }
        DataSourceTarget modified = null;
        if (modified == null && !hasSchema) {
            modified = plsqlGatewayViaDirectConnection();
        }
        if (modified == null) {
            return this.target;
        }
        return modified;
    }

    /**
     * Resolves the request's first segment as a PDB prefix and then, under the composed PDB
     * mapper, tries the next segment as a schema alias. It returns the schema mapping, the plain
     * PDB mapping, or null when the prefix is no PDB; a pool failure is logged and also yields
     * null.
     */
    private DatabaseURLMapping checkPDBMapping(final RequestMapper mapper, final DataSourceTarget pool, final ServletRequest request) {
        final Log log = deps.log;
        final ServletRequest modified = modified(mapper, request);
        final String prefix = RequestPathSegments.firstSegment(modified);
        final DataSourceTarget.ResolvedTarget resolved = pool.resolve(prefix);
        DatabaseURLMapping chosen = null;
        if (resolved != null) {
            final DataSourceTarget pdbPool = resolved.target();
            final RequestMapper pdbMapper = compose(mapper, request, resolved.basePath());
            final ServletRequest modifiedRequest = modified(pdbMapper, request);
            final String schemaAlias = firstPathSegment(modifiedRequest);
            try {
                final DatabaseURLMapping schemaMapping = checkSchemaMapping(pdbMapper, request, pdbPool, schemaAlias);
                if (schemaMapping == null) {
                    chosen = modify().mapper(pdbMapper).target(pdbPool).build();
                } else {
                    // PDB with schema mapping
                    chosen = schemaMapping;
                }
            } catch (final ConnectionPoolException e) {
                log.fine(e);
            }
        }
        return chosen;
    }

    /**
     * Returns a mapping narrowed to the aliased schema, with the alias composed into the mapper
     * and the identity domain merged, or null for a null or unknown alias. A does-not-exist pool
     * error counts as a miss; any other pool error becomes TargetNotAvailableException.
     */
    private DatabaseURLMapping checkSchemaMapping(final RequestMapper mapper, final ServletRequest request, final DataSourceTarget pool, final String schemaAlias) {
        final Log log = deps.log;
        final SchemaTargets schemas = deps.schemas;
        try {
            DatabaseURLMapping mapping = null;
            if (schemaAlias != null) {
                final SchemaTarget schema = schemas.schemaTarget(pool, schemaAlias);
                if (schema != null) {
                    final RequestMapper schemaMapper = compose(mapper, request, schemaAlias);
                    final SchemaTarget merged = merge(schema(), schema);
                    mapping = modify().mapper(schemaMapper).schema(merged).build();
                }
                // else not a mapped schema
            }
            return mapping;
        } catch (final ConnectionPoolException e) {
            final ServiceUnavailableError error = e.error();
            if (error.isDoesNotExist()) {
                log.finest(e);
            } else {
                throw new TargetNotAvailableException(e);
            }
            return null;
        }
    }

    /**
     * Derives a mapper whose base path is extended by basePath for this request.
     */
    private RequestMapper compose(RequestMapper mapper, final ServletRequest request, final String basePath) {
        return mapper.modify().compose(request, basePath).build();
    }
    
    /**
     * The jdbc.auth.enabled setting defaults to "false", so database authentication is off unless
     * it is configured.
     */
    private Boolean databaseAuthenticationEnabled(final SecureConfiguration conf) {
        return PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
    }

    /**
     * Only HTTP requests have path segments; any other request yields null, which the schema
     * checks treat as no alias.
     */
    private String firstPathSegment(final ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            return UriRequest.uriRequest((HttpServletRequest)request).getFirstPathSegment();
        }
        return null;
    }
    
    /**
     * The schema type decides injection when present; pool-only targets fall back to the pool
     * type, and both are MaybeInjectable.
     */
    private MaybeInjectable injectable(final DataSourceTarget target) {
        final SchemaType schemaType = schemaType(target);
        return schemaType == null ? target.id().poolType() : schemaType;
    }

    /**
     * Pairs the pool identity with the mapped schema's workspace identifier; this runs only for
     * tenant-aware types, which imply a mapped schema.
     */
    private void injectApexWorkspaceDependencies(final Services.Builder services) {
        final SchemaIdentifier schemaId = new ApexWorkspaceId(target.id(), schema().apexWorkspaceIdentifier());
        services.set(NamedConnections.NAMED_APEX_WORKSPACE_ID_CONSTRAINT, schemaId);
    }

    /**
     * Primes the gateway connection under the named PL/SQL constraint. An authenticated request
     * connects through its authenticated schema's factory. Otherwise the gateway target is used
     * only when the gateway is enabled and the mapping is either pool-only or has a schema type
     * that offers the gateway.
     */
    private void injectPLSQLGatewayConnection(final Services.Builder services, final JDBCAuthenticatedSchema authenticatedSchema, final PoolInjector poolInjector) {
        final Log log = deps.log;
        final SchemaType schemaType = schemaType(target);
        final boolean isPoolOnly = schemaType == null;
        final boolean hasAuthenticatedSchema = authenticatedSchema != null;
        if (hasAuthenticatedSchema) {
            final SchemaConnectionFactory plsqlFactory =  authenticatedSchema.target();
            PoolInjector plsqlInjector = poolInjector.via(plsqlFactory);
            plsqlInjector.inject(ConnectionSchemaType.DEFAULT, NamedConnections.NAMED_PLSQL_CONSTRAINT);
        } else {
            // Unauthenticated, so use the plsql gateway connection if the gateway is enabled
            if ((isPoolOnly && isPLSQLGatewayEnabled())
                || (schemaType != null && schemaType.hasPLSQLGateway() && isPLSQLGatewayEnabled())) {
                final DataSourceTarget plsqlGateway = setupPLSQLGatewayProxySettings();

                PoolInjector plsqlInjector = poolInjector.via(plsqlGateway);
                plsqlInjector.inject(ConnectionSchemaType.DEFAULT, NamedConnections.NAMED_PLSQL_CONSTRAINT);
            }
        }
    }

    /**
     * In proxied mode or with the legacy flag, and with a proxy user found, connects as that user;
     * for example, a proxy user "GW" gives the target with schema "GW". Otherwise the pool is used
     * directly, with any schema dropped, and a warning is logged when that pool type is
     * ORDS_PUBLIC_USER. The "disabled" default differs from the empty default used elsewhere, but
     * both mean not proxied.
     */
    private DataSourceTarget setupPLSQLGatewayProxySettings() {
        final Log log = deps.log;
        final String plsqlgwModeFromConf = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.mode", "disabled"), String.class);
        final boolean isLegacyGwEnabled = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled", "false"), Boolean.class);
        if (("proxied".equalsIgnoreCase(plsqlgwModeFromConf) || isLegacyGwEnabled) && !NullOrEmpty.nullOrEmpty(getPlsqlGatewayProxyUser())) {
            final DataSourceTarget proxied = target.modify().schema(getPlsqlGatewayProxyUser()).build();
            return proxied;
        } else {
            // if no gateway proxy user could be found then fallback to a direct connection to db.
            if (target.id().poolType() == PoolType.ORDS_PUBLIC_USER) {
                log.warning("Running PL/SQL Gateway directly as ORDS_PUBLIC_USER is not advised in multi-user environments. Use proxied mode instead.");
            }
            if (target.id().schema() != null) {
                final DataSourceTarget poolOnly = target.modify().schema(null).build();
                return poolOnly;
            }
        }
        return target;
    }

    /**
     * Exposes the pool identity to later stages as the mapping's target identifier.
     */
    private void injectURLMappingTargetIdentifer(final Services.Builder services) {
        services.set(URLMappingTargetIdentifier.class,
                new DatabaseURLMappingIdentifier(target.id()));
    }
    
    /**
     * A mapping is pool-only when its identity names no schema.
     */
    private boolean isPoolOnlyMapping(final DatabaseURLMapping mapping) {
        return null == mapping.id().schema();
    }

    /**
     * Shorthand for the request as the given mapper presents it.
     */
    private ServletRequest modified(final RequestMapper mapper, final ServletRequest request) {
        return mapper.modified(request);
    }

    /**
     * Legacy pool types are upgraded to ORDS_PUBLIC_USER; the result is used only when it is valid
     * and the gateway is enabled, and null tells the caller to keep its own target.
     */
    private DataSourceTarget plsqlGatewayViaDirectConnection() {
        // upgrade legacy poolType to ORDS_PUBLIC_USER
        final DataSourceTarget plsqlPool = target.id().poolType().isLegacy() ? target.modify().poolType(PoolType.ORDS_PUBLIC_USER).build() : target;
        if (plsqlPool.isValid() && isPLSQLGatewayEnabled()) {
            return plsqlPool;
        }
        return null;
    }

    /**
     * Chooses the pool for the request's connection. Static resources for ApexAvailability-style
     * workspaces use the gateway target, and when the mapping's schema differs case-insensitively
     * from the proxy user, the proxy user and the ORDS_AND_APEX type are forced; for example,
     * schema "HR" with proxy user "GW" gives schema "GW". A target using request credentials, with
     * no container principal, connects as the HTTP Basic user when both name and password are
     * present. Callback failures become IllegalStateException.
     */
    private DataSourceTarget target(final ServletRequest request) {
        final HttpServletRequest req = mapper().modified(request);
        if (PLSQLRequests.matchesAPEXStaticResource(req)) {
            final DataSourceTarget plsqlGateway = checkHowToConnectToPLSQLGatewayUser();
            final DataSourceIdentifier id = target.id();
            final String schema = id.schema();
            final boolean hasSchema = schema != null;
            final String plsqlGatewayProxyUser = plsqlGateway.id().schema();
            if (hasSchema && !NullOrEmpty.nullOrEmpty(plsqlGatewayProxyUser) && !plsqlGatewayProxyUser.equalsIgnoreCase(schema)) {
                // If a different schema is set then force the plsql gateway
                // proxy user for APEX static resources.
                final DataSourceTarget forcedPlSqlGatewayProxyUser = target.modify().schema(plsqlGatewayProxyUser).schemaType(SchemaType.ORDS_AND_APEX).build();
                return forcedPlSqlGatewayProxyUser;
            }
            return plsqlGateway;
        }
        if (target.useRequestCredentials() && req.getUserPrincipal() == null) {
            // use the HTTP Basic credentials of the request for the connection
            final CallbackHandler handler = new HttpBasicAuthentication(req);
            final NameCallback n = new NameCallback("username");
            final PasswordCallback p = new PasswordCallback("password", false);
            final Callback[] callbacks = {n, p};
            try {
                handler.handle(callbacks);
                final String name = n.getName();
                final char[] pwd = p.getPassword();
                final TextSecret secret = SecretsUtil.toTextSecret(pwd, true);
                if (name != null && secret != null) {
                    return target.modify().schema(name, secret).build();
                }
            } catch (UnsupportedCallbackException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return target;
    }

    /**
     * Lowercases only the first path segment, and only for pool-only base path mappings that are
     * not PDB mappings on non-EMBEDDED pools; for example, "/HR/emp" becomes "/hr/emp", while
     * "/hr/EMP" is left alone. The rewrite assumes an HttpServletRequest.
     */
    ServletRequest normalizeRequestUri(final ServletRequest request, final PoolType poolType) {
        final RequestMappers requestMappers = deps.requestMappers;
        final RequestMapper mapper = mapper();
        if (isPoolOnlyMapping(this) && mapper.isBasePathMapping() && !requestMappers.isPDBMapping(mapper) && poolType != PoolType.EMBEDDED) {
            final String segment = RequestPathSegments.firstSegment(request);
            if (segment != null && segment.chars().anyMatch(Character::isUpperCase)) {
                final String path = RequestPathSegments.replaceFirstSegment(((HttpServletRequest)request).getPathInfo(), segment.toLowerCase());
                return HttpRequests.getInstance().modify(request).pathInfo(path).build();
            }
        }
        return request;
    }

    /**
     * Only pool-only mappings whose mapper is not already a PL/SQL mapper are considered. A
     * request matching the derived PL/SQL mapper gets a gateway mapping whose connection target is
     * chosen by checkHowToConnectToPLSQLGatewayUser. A non-matching request with no connection
     * type, or with the default one, maps to null for legacy pools and stays unchanged otherwise.
     * A non-default connection type also keeps the mapping unchanged.
     */
    private DatabaseURLMapping resolvePLSQLGatewayCall(final DatabaseURLMapping mapping, final ServletRequest request) {
        final RequestMappers requestMappers = deps.requestMappers;
        final ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;
        DatabaseURLMapping resolved = mapping;
        if (mapping != null && isPoolOnlyMapping(mapping)) {
            final RequestMapper chosenMapper = mapping.mapper();
            // Resolve to a plsql gateway call destination if request matches PL/SQL Gateway pattern(s).
            if (!requestMappers.isPLSQLMapper(chosenMapper)) {
                final RequestMapper plsqlMapper = requestMappers.plsql(chosenMapper);
                if (plsqlMapper.matches(request)) {
                    final DatabaseURLMapping plsqlMapping = mapping.modify().mapper(plsqlMapper).build();
                    final DatabaseURLMapping resolvedPlsqlMapping = checkHowToConnectToPLSQLGatewayUser(plsqlMapping);
                    resolved = resolvedPlsqlMapping;
                } else {
                    final ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(chosenMapper.modified(request));
                    if (connectionType == null || ConnectionSchemaType.DEFAULT == connectionType) {
                        // no connection type to inject or it is the default:
                        // legacy pools have no mapping, others keep the original mapping
                        resolved = mapping.target().id().poolType().isLegacy() ? null : mapping;
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Looks up the schema for the mapping's target and returns a mapping carrying the merged
     * schema only when its type is known; an UNKNOWN or missing schema yields null, and pool
     * failures become TargetNotAvailableException.
     */
    private DatabaseURLMapping resolveSchemaType(final DatabaseURLMappingBase mapping) {
        final Log log = deps.log;
        final SchemaTargets schemas = deps.schemas;
        try {
            DatabaseURLMapping chosen = null;
            final SchemaTarget schemaTarget = schemas.schemaTarget(mapping.target());
            if (schemaTarget != null && SchemaType.UNKNOWN != schemaTarget.id().schemaType()) {
                final SchemaTarget merged = merge(mapping.schema(), schemaTarget);
                chosen = mapping.modify().schema(merged).build();
            } else {
                log.finest("Could not find a specific mapping for: " + this);
            }
            return chosen;
        } catch (final ConnectionPoolException e) {
            throw new TargetNotAvailableException(e);
        }
    }
    
    /**
     * Holds the schema being set on a derived mapping, and overrides mapper to return this type so
     * calls can be chained; subclasses read the schema through schema() when they build.
     */
    public static abstract class BuilderBase extends URLMappingBase.BuilderBase implements DatabaseURLMapping.Builder {

        private SchemaTarget schema;
        
        @Override
        public abstract DatabaseURLMapping build();
        
        @Override
        public BuilderBase mapper(final RequestMapper mapper) {
            super.mapper(mapper);
            return this;
        }
        
        @Override
        public BuilderBase schema(final SchemaTarget schema) {
            this.schema = schema;
            return this;
        }
        
        protected SchemaTarget schema() {
            return schema;
        }

    }

    /**
     * Callable that reads the PL/SQL gateway proxy user. It queries only in proxied mode or with
     * the legacy flag set, and always on the pool with the schema cleared. A configuration row for
     * the session user supplies the user. A missing row or a recognised SQL error falls back to
     * the default user, and any other failure leaves the result null after logging.
     */
    private final class PlsqlGatewayProxyUserLoader implements Callable<String> {

        private final DataSourceTarget target;
        private final EnvironmentDescriptor environmentDescriptor;

        private static final String DEFAULT_GW_USER = "APEX_PUBLIC_USER";
        /**
         * Returned when no query is made or no usable connection exists; callers' nullOrEmpty
         * checks treat it as having no gateway user.
         */
        private static final String NO_GW_USER = "";

        /**
         * Error codes for which call() falls back to the default gateway user instead of leaving
         * the result null; they are gathered in knownSQLErrors.
         */
        private static final int INVALID_USERENV_PARAMETER = 2003;
        private static final int TABLE_OR_VIEW_DOESNT_EXIST = 942;
        private static final int RESULT_AFTER_LAST_ROW = 17289;
        private static final int INSUFFICIENT_PRIVILEGES = 1031;

        public PlsqlGatewayProxyUserLoader(final DataSourceTarget target, final EnvironmentDescriptor environmentDescriptor) {
            this.target = target;
            this.environmentDescriptor = environmentDescriptor;
        }

        /**
         * Possible results are NO_GW_USER when querying is not configured, the pool-only target is
         * invalid, or the connection is null or of type OTHER. Otherwise the row's value, which
         * may itself be null, is returned. When there is no row or a recognised SQL error occurs,
         * the default user is returned. Any other SQL or pool error leaves the result null.
         */
        @Override
        public String call() throws Exception {
            final ApexAvailability isApexinstalled = environmentDescriptor.getApexAvailability();
            String plsqlgwusr = null;
            final Log log = target.log();
            final String plsqlGatewayModeFromConf = target.conf().get("plsql.gateway.mode", "");
            final boolean isProxiedMode = "proxied".equalsIgnoreCase(plsqlGatewayModeFromConf);
            if (!shouldQueryPLSQLConfiguration()) {
                return NO_GW_USER;
            }
            // always query with the target schema cleared
            final DataSourceTarget normalized = target.modify().schema(null).build();
            if (!normalized.isValid()) {
                return NO_GW_USER;
            }
            // Try-with-resources closes the connection, statement and result set even when the
            // query fails.
            try (final Connection conn = normalized.getConnection()) {
                if (conn != null && !ConnectionType.OTHER.matches(conn)) {
                    // Reads the gateway user configured for the connection's own session user;
                    // only the first row is used.
                    try (final PreparedStatement stmt = conn.prepareStatement("select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = sys_context('userenv', 'session_user')")) {
                        try (final ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                plsqlgwusr = rs.getString(1);
                            } else {
                                // no configuration row, fall back to the default gateway user
                                plsqlgwusr = defaultPlsqlGatewayUser(isProxiedMode, isApexinstalled);
                                logPlsqlGatewayProxyConfigError(log, isProxiedMode, null);
                            }
                        }
                    }
                } else {
                    return NO_GW_USER;
                }
            } catch (final SQLException | ConnectionPoolException e) {
                // Error codes are compared against the list through Integer boxing; pool
                // exceptions never take this fallback, but every failure is logged.
                if (e instanceof SQLException && knownSQLErrors.contains(((SQLException) e).getErrorCode())) {
                    // known errors fall back to the default gateway user instead of failing
                    plsqlgwusr = defaultPlsqlGatewayUser(isProxiedMode, isApexinstalled);
                }
                logPlsqlGatewayProxyConfigError(log, isProxiedMode, e);
            }
            return plsqlgwusr;
        }

        /**
         * A warning is logged only in proxied mode on a non-CDB target, naming the runtime user
         * when the row was missing or attaching the cause otherwise; all other cases log at finer
         * level.
         */
        private void logPlsqlGatewayProxyConfigError(final Log log, final boolean isProxiedMode, final Throwable cause) {
            if (isProxiedMode && !isCDB(target)) {
                final String message = "PL/SQL Gateway mode of pool " + target.id() + " is set to proxied but ORDS could not "
                        + (cause == null
                                ? "find a proxy configuration row in ords_metadata.plsql_gateway_config for runtime user " + runtimeUser(target)
                                : "read the proxy configuration from the database");
                if (cause == null) {
                    log.warning(message);
                } else {
                    log.warning(new PlsqlGatewayConfigurationException(message, cause));
                }
            } else {
                final String message = "Could not read PL/SQL Gateway proxy configuration from the database";
                if (cause == null) {
                    log.finer(message);
                } else {
                    log.finer(new PlsqlGatewayConfigurationException(message, cause));
                }
            }
        }

        /**
         * Returns DEFAULT_PROXY_PLSQL_GATEWAY_USER only in proxied mode with
         * ApexAvailability.AVAILABLE; every other combination, including the legacy flag alone,
         * yields NO_GW_USER.
         */
        private String defaultPlsqlGatewayUser(final boolean isProxiedMode, final ApexAvailability isApexinstalled) {
            // only return default apex_public_user if APEX is available
            return (isProxiedMode && isApexinstalled == ApexAvailability.AVAILABLE) ? DEFAULT_PROXY_PLSQL_GATEWAY_USER : NO_GW_USER;
        }

        /**
         * Used only in log messages, so any failure or null schema is reported as "unknown" rather
         * than propagated.
         */
        private String runtimeUser(final DataSourceTarget target) {
            try {
                final String runtimeUser = target.connectionDescriptor().getSchema();
                return runtimeUser == null ? "unknown" : runtimeUser;
            } catch (final Exception e) {
                return "unknown";
            }
        }
        
        /**
         * Querying is worthwhile only in proxied mode, compared case-insensitively, or when the
         * legacy plsql.gateway.enabled flag parses to true.
         */
        private final boolean shouldQueryPLSQLConfiguration() {
            final String plsqlGatewayModeFromConf = target.conf().get("plsql.gateway.mode", "");
            final boolean isLegacyGwEnabled = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled", "false"), Boolean.class);
            // only query for proxied mode or the legacy gateway setting
            return "proxied".equalsIgnoreCase(plsqlGatewayModeFromConf) || isLegacyGwEnabled;
        }

        /**
         * Instance list built once per loader and consulted by call() when a SQLException occurs.
         */
        private final List<Integer> knownSQLErrors = Arrays.asList(INVALID_USERENV_PARAMETER, TABLE_OR_VIEW_DOESNT_EXIST, 
                                                                   RESULT_AFTER_LAST_ROW, INSUFFICIENT_PRIVILEGES);
    }

    /**
     * Unchecked wrapper that pairs a descriptive message with the original cause, so the logged
     * entry carries both.
     */
    public final static class PlsqlGatewayConfigurationException extends RuntimeException {

        private static final long serialVersionUID = 3713384776954238510L;

        protected PlsqlGatewayConfigurationException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
