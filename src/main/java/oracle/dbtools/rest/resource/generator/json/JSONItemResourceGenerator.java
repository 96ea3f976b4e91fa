/*
 * Runs the handler's query with the request's binds and passes the open result set to the item
 * builder of JDBCCollectionResources, which writes the response. The query and result set are
 * closed when generate returns or throws. JSONQueryOneRowResourceGenerator inherits this
 * unchanged.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query of one item, answered with its first row as a JSON object
 * (404 when there is none).
 */
@Provides
@Named("json/item")
public class JSONItemResourceGenerator implements ResourceGenerator {
    private final JDBCResources jdbc;
    private final JDBCCollectionResources collections;

    @Inject
    public JSONItemResourceGenerator(final JDBCResources jdbc, final JDBCCollectionResources collections) {
        this.jdbc = jdbc;
        this.collections = collections;
    }

    @Override
    public void service(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        try (BindableQuery query = jdbc.query(metadata, request); ResultSet rs = query.executeQuery()) {
            // The builder reads the result set itself, so it must run inside the try while rs is
            // still open.
            collections.item().build().generate(request, response, rs);
        } catch (final SQLException e) {
            // A SQLException from running the query or reading its rows goes to
            // ResourceGeneratorErrors, and the exception its handle returns is thrown in its
            // place.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
