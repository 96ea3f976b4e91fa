package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Handles a PUT of an item of a REST enabled table: updates the row of the item's key with the
 * payload, or inserts it with that key when there is none, commits, and forwards to the item with
 * 200 for an update and 201 for an insert.
 */
@Provides
@Named("object/action;type=update")
public class ObjectItemUpdateGenerator implements ResourceGenerator {

    @Inject
    ObjectItemUpdateGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!(metadata instanceof JDBCTabularGeneratorMetadata)) {
            // Only tabular metadata is supported.
            throw new IllegalArgumentException();
        }
        JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
        JDBCTabularGeneratorMetadata update = stmts.updateItem(objectMetadata);
        // The key comes from the item's location; the insert binds the same values, so a created
        // row takes the key of the location, whatever the payload says.
        ImmutableMap<String, Object> parameters = jdbc.parameters(update, request);
        try {
            int status = HttpServletResponse.SC_OK;
            // Update first, and insert only when the update returned no key. The two statements
            // run separately, so a row inserted by another session in between makes the insert
            // fail with a constraint violation, which is answered below.
            if (run(update, request, parameters)) {
                status = HttpServletResponse.SC_CREATED;
                // The insert's own result is not checked; the status is already 201.
                run(stmts.insertItem(objectMetadata), request, parameters);
            }
            // With this attribute set, the transaction is left open for the caller.
            if (request.getAttribute("x-ords-sessionless-transaction-id") == null) {
                conn.commit();
            }
            // The body comes from the request forwarded to the item's own URL, set after the
            // commit, so it shows the stored row; only the status is set here.
            InternalHeaders.FORWARD.set(response, UriRequest.uriRequest(request).getRequestURL().toString());
            response.setStatus(status);
        } catch (SQLIntegrityConstraintViolationException ex) {
            throw IntegrityConstraintViolations.handle(ex);
        } catch (Throwable t) {
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    /**
     * @return true when the statement returned no key, that is when it changed no row
     */
    private boolean run(JDBCTabularGeneratorMetadata statement, HttpServletRequest request,
            ImmutableMap<String, Object> parameters) throws SQLException, IOException {
        // Both statements take the same parameter map, so the insert binds the values read for the
        // update.
        try (BindableCall call = jdbc.call(statement, request, parameters)) {
            return jdbc.outboundParameters(statement, call.execute()).parameters().isEmpty();
        }
    }

    private final Connection conn;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
}
