package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider.CallResults;

/**
 * Runs the statements of resource handlers over JDBC, bound with the parameters of requests.
 */
public interface JDBCResources {
    /**
     * Parses the request's parameters for the handler, then builds and binds its call.
     */
    BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException;

    /**
     * Binds the given parameters instead of parsing the request.
     */
    BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request,
            ImmutableMap<String, Object> parameters) throws SQLException, IOException;

    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource);

    /**
     * Collects the non-null OUT and INOUT values by alias, with header parameters kept apart.
     */
    CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results);

    ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request)
            throws IOException;

    /**
     * Builds the statement with any q filter and paging, then binds the request's parameters.
     */
    BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException;

    BindableQuery query(ResourceGeneratorMetadata metadata, VectorSearchParameters parameters)
            throws SQLException, IOException;

    /**
     * Returns the statement a query would run, unbound.
     */
    Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request);
}
