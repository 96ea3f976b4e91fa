/*
 * Runs a nearest-vector search over a table or view and streams the rows as a collection. service
 * reads the body as a JSON object and turns it into VectorSearchParameters. It then builds SELECT,
 * distance, FROM, an optional WHERE, ORDER BY and FETCH FIRST in that order, binds them from those
 * parameters rather than from the request, and renders the rows. Bad JSON or a non-object body
 * fails before any SQL runs.
 */
package oracle.dbtools.rest.resource.generator.object;

import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.quoted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.vectors.ObjectVectorSearchStatements;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * Handles a POST of a vector search on a REST enabled table or view: the JSON body gives the
 * vector, and optionally the vector column, the distance metric, the columns to show, filters, the
 * order and the number of rows. Answers with the nearest rows as a JSON collection, each with its
 * {@code vectorSearchDistance}.
 */
@Provides
@Named("object/action;type=vectorSearch")
public class ObjectVectorSearchGenerator implements ResourceGenerator {

    @Inject
    ObjectVectorSearchGenerator(JDBCResources jdbc, JDBCCollectionResources collections, ClauseBuilder clauseBuilder,
            JSONObjects jsonObjects, ResourceIdentifiers ids) {
        this.jdbc = jdbc;
        this.collections = collections;
        this.clauseBuilder = clauseBuilder;
        this.jsonObjects = jsonObjects;
        this.ids = ids;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!(metadata instanceof JDBCTabularGeneratorMetadata)) {
            throw new IllegalArgumentException();
        }
        JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
        // The whole body is read into a string first. Only a JSON parse failure becomes a 400;
        // other read failures propagate as IOException.
        Object body;
        try {
            body = jsonObjects.read(IOUtils.toString(request.getReader()));
        } catch (JSONIOException e) {
            throw new BadRequestException(e);
        }
        // An array or scalar body parses fine but has no properties to search with, so it is
        // rejected naming "body".
        if (!(body instanceof JSONObject)) {
            throw new BadRequestException(
                    Reason.reason("body", Translatables.notTranslatable("A JSON object was expected")));
        }
        VectorSearchParameters parameters = VectorSearchParameters.builder(clauseBuilder).from((JSONObject) body).build();
        // LinkedHashMap keeps the column order of columns(), so the select list lists fields in
        // table order, each under the alias getAlias gives it.
        Map<String, String> aliasing = new LinkedHashMap<>();
        for (Column column : objectMetadata.columns()) {
            aliasing.put(column.name(), objectMetadata.getAlias(column));
        }
        Set<Column> columns = objectMetadata.columns();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(ObjectVectorSearchStatements.generateVectorSearchFieldsString(columns, aliasing, parameters))
                .append(", ").append(ObjectVectorSearchStatements.generateVectorDistanceStatement(columns, parameters))
                .append(" FROM ").append(quoted(objectMetadata.objectName()));
        // With no filter, or an empty one, the search ranks every row of the object.
        if (parameters.getWhereClause() != null && !parameters.getWhereClause().isEmpty()) {
            sql.append(" WHERE ").append(parameters.getWhereClause());
        }
        // The order names the quoted, case-sensitive "vectorSearchDistance", so the distance
        // expression must be selected under exactly that name. The row count is the bind :LIMIT,
        // not text spliced into the SQL.
        sql.append(" ORDER BY \"vectorSearchDistance\" ").append(parameters.getAscending() ? "ASC" : "DESC")
                .append(" FETCH FIRST :LIMIT ROWS ONLY");
        // The search runs from a modified copy, while the untouched objectMetadata still feeds the
        // item filter below.
        JDBCTabularGeneratorMetadata search = objectMetadata.modify().content(sql.toString()).build();
        // Binds come from the parsed search parameters, so only values the body supplied reach
        // :LIMIT and the filter's binds.
        try (BindableQuery query = jdbc.query(search, parameters); ResultSet rs = query.executeQuery()) {
            // The item filter is the one ObjectCollectionGenerator.items builds for this object
            // and its identifiers.
            collections.collection().itemFilter(ObjectCollectionGenerator.items(objectMetadata, ids)).build()
                    .generate(request, response, rs);
        } catch (Throwable t) {
            // Failures while querying or rendering, such as SQL errors from a bad filter or
            // vector, go through the shared error translation. The earlier 400s are thrown outside
            // this try.
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    private final ClauseBuilder clauseBuilder;
    private final JDBCCollectionResources collections;
    private final ResourceIdentifiers ids;
    private final JDBCResources jdbc;
    private final JSONObjects jsonObjects;
}
