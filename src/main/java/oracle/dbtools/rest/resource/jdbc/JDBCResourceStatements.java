package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The statements that run the source of resource handlers.
 */
public interface JDBCResourceStatements {
    /**
     * @param metadata a handler
     * @return its source as a call (a PL/SQL block or DML statement) declaring its parameters
     */
    Statement call(ResourceGeneratorMetadata metadata);

    /**
     * @param metadata a handler
     * @return its source as a query declaring its parameters
     */
    Statement query(ResourceGeneratorMetadata metadata);
}
