package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The qualifiers under which the connections of a request are bound in its scope.
 */
public final class NamedConnections {
    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private NamedConnections() {
    }

    /**
     * The connection of the mapped schema, the one server metadata is read through
     * ({@code @Named("ords") Connection})
     */
    public static final TypeQualifier<Connection> NAMED_ORDS_CONSTRAINT = TypeQualifier.named(Connection.class, "ords");

    /**
     * The connection of a schema in an APEX workspace ({@code @Named("apex") Connection})
     */
    public static final TypeQualifier<Connection> NAMED_APEX_CONSTRAINT = TypeQualifier.named(Connection.class, "apex");

    /**
     * The PL/SQL gateway connection ({@code @Named("plsql") Connection})
     */
    public static final TypeQualifier<Connection> NAMED_PLSQL_CONSTRAINT = TypeQualifier.named(Connection.class, "plsql");

    /**
     * The connection of the pool's administrator
     */
    public static final TypeQualifier<Connection> NAMED_ADMIN_CONSTRAINT = TypeQualifier.named(Connection.class, "admin");

    /**
     * The connection of the container database's administrator
     */
    public static final TypeQualifier<Connection> NAMED_CDB_ADMIN_CONSTRAINT = TypeQualifier.named(Connection.class, "cdb.admin");

    /**
     * The APEX workspace of the mapped schema
     */
    public static final TypeQualifier<SchemaIdentifier> NAMED_APEX_WORKSPACE_ID_CONSTRAINT = TypeQualifier.named(SchemaIdentifier.class, "apex.workspace.id");

    /**
     * The default connection of a request
     */
    static final TypeQualifier<Connection> DEFAULT_CONSTRAINT = TypeQualifier.provides(Connection.class);

    /**
     * One shared empty set for kinds that inject no connection. Set.of() gives an immutable set,
     * so no caller can add to it. Both PoolType and SchemaType hand it out as their empty answer.
     */
    static final Set<TypeQualifier<Connection>> NONE = Set.of();
}
