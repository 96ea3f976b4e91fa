package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Answers a GET of an item of a REST enabled table or view (the create and update generators
 * forward to it) with the row of its key as a JSON object linking to its collection; 404 when
 * there is no such row.
 */
@Provides
@Named("object/item")
public class ObjectItemGenerator implements ResourceGenerator {

    @Inject
    ObjectItemGenerator(JDBCResources jdbc, JDBCCollectionResources collections, ObjectStatements stmts) {
        this.jdbc = jdbc;
        this.collections = collections;
        this.stmts = stmts;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!(metadata instanceof JDBCTabularGeneratorMetadata)) {
            // Only tabular metadata is supported.
            throw new IllegalArgumentException();
        }
        // The query is the select of the shown columns restricted by the key condition: key
        // columns bound by their own names, or ROWID = :id when the object has no key.
        JDBCTabularGeneratorMetadata objectMetadata = stmts.queryItem((JDBCTabularGeneratorMetadata) metadata);
        // The create and update generators forward here after their commit, so a PUT answers with
        // the row as the database now holds it.
        try (BindableQuery query = jdbc.query(objectMetadata, request); ResultSet rs = query.executeQuery()) {
            // the item's location is one segment below its collection's
            collections.item().parent(".").build().generate(request, response, rs);
        } catch (Throwable t) {
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    private final JDBCCollectionResources collections;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
}
