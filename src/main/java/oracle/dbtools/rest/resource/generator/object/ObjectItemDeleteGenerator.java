package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Handles a DELETE of an item of a REST enabled table: deletes the row of the item's key, commits,
 * and answers 204; 404 when there is no such row.
 */
@Provides
@Named("object/action;type=delete")
public class ObjectItemDeleteGenerator implements ResourceGenerator {

    @Inject
    ObjectItemDeleteGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts) {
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
        // The delete finds the row by the key columns bound from the item's location, or by ROWID
        // = :id for an object without key, and returns the key into OUT parameters.
        JDBCTabularGeneratorMetadata objectMetadata = stmts.deleteItem((JDBCTabularGeneratorMetadata) metadata);
        try (BindableCall call = jdbc.call(objectMetadata, request)) {
            // the key is returned only when a row was deleted
            if (jdbc.outboundParameters(objectMetadata, call.execute()).parameters().isEmpty()) {
                // This is thrown before any commit, and like every other failure here it is
                // answered through the error handler.
                throw new NotFoundException();
            }
            // With this attribute set, the transaction is left open for the caller.
            if (request.getAttribute("x-ords-sessionless-transaction-id") == null) {
                // Committing only after the not-found check means a missing row never commits the
                // transaction here.
                conn.commit();
            }
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (SQLIntegrityConstraintViolationException ex) {
            throw IntegrityConstraintViolations.handle(ex);
        } catch (Throwable t) {
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    private final Connection conn;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
}
