package oracle.dbtools.common.pools;

/**
 * Identifies a schema within a pool, bound in the request scope under
 * {@link NamedConnections#NAMED_APEX_WORKSPACE_ID_CONSTRAINT}.
 */
public interface SchemaIdentifier {
}
