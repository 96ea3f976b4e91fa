package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * Answers a GET of a REST enabled table or view with one page of its rows as a JSON collection:
 * the {@code q} filter selects and orders them, {@code offset} and {@code limit} page them (the
 * module's page size by default), and each item links to its own location.
 */
@Provides
@Named("object/collection")
@ResourceGeneratorPagination(PaginationStrategy.ITEM_OFFSET)
public class ObjectCollectionGenerator implements ResourceGenerator {

    @Inject
    ObjectCollectionGenerator(JDBCResources jdbc, JDBCCollectionResources collections, ObjectStatements stmts,
            ResourceIdentifiers ids) {
        this.jdbc = jdbc;
        this.collections = collections;
        this.stmts = stmts;
        this.ids = ids;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!(metadata instanceof JDBCTabularGeneratorMetadata)) {
            // Only tabular metadata is supported.
            throw new IllegalArgumentException();
        }
        // The rows come from a select of the columns payloads show, built from the table's
        // metadata, rather than from the handler's own source.
        JDBCTabularGeneratorMetadata objectMetadata = stmts.queryItems((JDBCTabularGeneratorMetadata) metadata);
        // The limit parameter replaces the module's page size only when it parses as a long of
        // zero or more. For example, limit=25 gives 25, while limit=-5, limit=abc or a value
        // beyond the long range keeps the module's size.
        long pageSize = metadata.pagination().limit();
        String limit = request.getParameter("limit");
        try {
            if (!NullOrEmpty.nullOrEmpty(limit) && Long.parseLong(limit) >= 0) {
                pageSize = Long.parseLong(limit);
            }
        } catch (NumberFormatException e) {
            // the module's page size applies
        }
        try (BindableQuery query = jdbc.query(objectMetadata, request); ResultSet rs = query.executeQuery()) {
            // The parsed limit is never negative, so the clamp to zero only acts on a negative
            // module page size.
            collections.collection().hasMetadata(objectMetadata.hasMetadata()).editable(objectMetadata.editable())
                    .itemFilter(items(objectMetadata, ids)).pageSize(Math.max(pageSize, 0)).build()
                    .generate(request, response, rs);
        } catch (Throwable t) {
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    /**
     * Each item of a collection of the object links to its location, below the collection's, when
     * the object has a key.
     */
    static JDBCCollectionResources.ItemFilter items(JDBCTabularGeneratorMetadata metadata, ResourceIdentifiers ids) {
        // Key values are read under each key column's alias, in the order keyColumns() yields
        // them. An object without key gets no self link, since its items have no key to encode.
        return (uri, item) -> {
            List<Object> keyValues = new ArrayList<>();
            for (Column column : metadata.keyColumns()) {
                keyValues.add(item.get(metadata.getAlias(column)));
            }
            return keyValues.isEmpty() ? List.of() : List.of(Pair.pair("self", ids.encode(keyValues)));
        };
    }

    private final JDBCCollectionResources collections;
    private final ResourceIdentifiers ids;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
}
