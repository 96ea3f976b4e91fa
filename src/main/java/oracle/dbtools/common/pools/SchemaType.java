package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * How a mapped schema is known to the server.
 */
public enum SchemaType implements MaybeInjectable {
    /**
     * Not known yet; the schema's metadata has to be looked up first
     */
    UNKNOWN(false, false, false, NamedConnections.NONE),
    /**
     * Connected to directly as the pool's own user, its metadata comes from configuration
     */
    DIRECT(false, false, false, Set.of(NamedConnections.DEFAULT_CONSTRAINT, NamedConnections.NAMED_ORDS_CONSTRAINT)),
    /**
     * A REST enabled schema
     */
    ORDS(true, false, false, Set.of(NamedConnections.DEFAULT_CONSTRAINT, NamedConnections.NAMED_ORDS_CONSTRAINT)),
    /**
     * A REST enabled schema that is also the parsing schema of an APEX workspace
     */
    ORDS_AND_APEX(true, true, true, Set.of(NamedConnections.DEFAULT_CONSTRAINT, NamedConnections.NAMED_ORDS_CONSTRAINT,
            NamedConnections.NAMED_APEX_CONSTRAINT));

    /**
     * Fixed per constant, so these answers never change for a given schema type.
     */
    private final boolean requiresCryptoKeys;
    private final boolean hasTenantIdentifier;
    private final boolean hasPLSQLGateway;
    private final Set<TypeQualifier<Connection>> constraints;

    /**
     * The constraints decide injectsConnection(): an empty set means no connection is injected.
     */
    SchemaType(final boolean requiresCryptoKeys, final boolean hasTenantIdentifier, final boolean hasPLSQLGateway,
            final Set<TypeQualifier<Connection>> constraints) {
        this.requiresCryptoKeys = requiresCryptoKeys;
        this.hasTenantIdentifier = hasTenantIdentifier;
        this.hasPLSQLGateway = hasPLSQLGateway;
        this.constraints = constraints;
    }

    /**
     * Whether requests to this schema need its session cookie keys
     * @return true for REST enabled schemas
     */
    public boolean requiresCryptoKeys() {
        return requiresCryptoKeys;
    }

    /**
     * Whether the schema is REST enabled
     * @return true for ORDS and ORDS_AND_APEX
     */
    public boolean isOrdsEnabled() {
        // Decided by identity rather than a flag, so a new REST enabled constant must be added
        // here too.
        return this == ORDS || this == ORDS_AND_APEX;
    }

    /**
     * Whether the schema belongs to an APEX workspace
     * @return true for APEX workspace schemas
     */
    public boolean hasTenantIdentifier() {
        return hasTenantIdentifier;
    }

    /**
     * Whether the schema is served by the PL/SQL gateway
     * @return true for APEX workspace schemas
     */
    public boolean hasPLSQLGateway() {
        return hasPLSQLGateway;
    }

    @Override
    public boolean injectsConnection() {
        // Only UNKNOWN has an empty set, so a schema whose metadata has not been looked up yet
        // gets no connection.
        return !constraints.isEmpty();
    }

    @Override
    public Set<TypeQualifier<Connection>> injectionConstraints() {
        // The same immutable set is handed to every caller, so callers cannot change it.
        return constraints;
    }
}
